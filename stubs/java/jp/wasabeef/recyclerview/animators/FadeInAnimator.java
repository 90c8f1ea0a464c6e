// Stand-in for recyclerview-animators (jp.wasabeef.recyclerview.animators.FadeInAnimator), written
// from the app's callers: only the no-arg constructor; the support DefaultItemAnimator does the work.
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

public class FadeInAnimator extends DefaultItemAnimator {
}
