/*
 * Shows a full-screen terms dialog that cannot be dismissed with back or an outside touch, so the
 * user must either accept or leave. Send closes the dialog only while the accept box is checked
 * and otherwise shows a toast. Cancel closes it and finishes the host activity.
 */
package com.cv.hatyaiwit.app.library.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.cv.hatyaiwit.app.R;

public class DialogCondition extends Dialog {
    protected static String LOG = "PhuketGames";
    protected static String fn_name = "commentAdd";

    private AppCompatActivity fma;
    private Button send,cancel;
    private CheckBox accept;

    private ProgressDialog progress;

    public DialogCondition(@NonNull AppCompatActivity fma) {
        super(fma);

        this.fma = fma;

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(wlp);
        setContentView(R.layout.dialog_condition);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Keeps back and outside taps from closing the dialog, so only the two buttons do.
        this.setCancelable(false);

        init_button();

        progress = new ProgressDialog(this.fma);
    }

    private void init_button(){
        accept = (CheckBox) findViewById(R.id.accept);
        send = (Button) findViewById(R.id.send);
        cancel = (Button) findViewById(R.id.cancel);

        // Starts send unclickable when the layout's box is unchecked; the accept listener then
        // tracks the box on every tap.
        if(accept.isChecked() == false){
            send.setClickable(false);
        }

        setOnclickAccept();
        setOnclickCancel();
        setOnclickSend();
    }

    private void setOnclickAccept(){
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(accept.isChecked() == false){
                    send.setClickable(false);
                }else{
                    send.setClickable(true);
                }
            }
        });
    }

    private void setOnclickSend(){
        // setOnClickListener makes a view clickable again, so the recheck inside this handler is
        // what keeps an unchecked box from closing the dialog.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(accept.isChecked() == false){
                    // Reached only when send is tapped with the box unchecked; the dialog stays
                    // open.
                    alertToast();
                }else{
                    cancelDialog();
                }
            }
        });
    }

    // click cancel
    private void setOnclickCancel(){
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog();
                // Finishing the activity means declining also leaves the screen that showed the
                // dialog.
                fma.finish();
            }
        });
    }

    private void alertToast(){
        Toast.makeText(this.getContext(),"ท่านยังไม่ยอมรับข้อแนะนำ-ข้อตกลง",Toast.LENGTH_SHORT).show();
    }

    private void cancelDialog(){
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
