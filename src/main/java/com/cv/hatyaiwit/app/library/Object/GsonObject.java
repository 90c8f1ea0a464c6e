package com.cv.hatyaiwit.app.library.Object;

/**
 * Every field is nullable and starts as null, so a caller sets only what one request needs and the
 * rest stay null.
 */
public class GsonObject {

    /**
     * Names mix snake_case and camelCase and have no annotations, so a serializer that works by
     * field name uses each name exactly as spelled. Renaming a field changes its key.
     */
    private String hash_key;
    private String token;
    private String version;
    private String uid;

    /**
     * start, rows, page and id are Integer rather than String, so null still marks them as unset.
     */
    private Integer start;
    private Integer rows;
    private String nickname;
    private String fname;
    private String lname;
    private String fullname;
    private String startpage;
    private String avatar;
    private String cid;
    private String fn_name;


    private String numberpost;
    private String cnumber;

    private Integer page;


    private Integer id;
    private String sendName;
    private String sendText;


    private String lang;
    private String latitude;
    private String longtitude;
    private String platform;


    private String keyword;
    private String allId;


    private String type;

    private String reason;

    private String table;
    private String tid;


    private String subject;
    private String description;
    private String email;

    private String uploadKey;

    private String password;
    private String confirm_password;
    private String username;
    private String facebook_id;
    private String login_type;

    private String line_id;
    private String detail;
    private String contact2;

    private String title;
    private String tel;
    private String address;
    private String filter_gov;

    private String wantCall;
    private String name;
    private String local_id;




    private String start_date;
    private String end_date;
    private String fax;


    private String assign_sdate;


    private String img_path;

    private String notification;


    private String province_id;

    private String amphur_id;

    private String tambon;

    public String getHash_key(){return hash_key;}
    public void setHash_key(String hash_key){this.hash_key = hash_key;}

    public String getToken(){return token;}
    public void setToken(String token){this.token = token;}

    public String getVersion(){return version;}
    public void setVersion(String version){this.version = version;}

    public String getUid(){return uid;}
    public void setUid(String uid){this.uid = uid;}

    public Integer getStart(){return start;}
    public void setStart(Integer start){this.start = start;}

    public Integer getRows(){return rows;}
    public void setRows(Integer rows){this.rows = rows;}

    public String getNickname(){return nickname;}
    public void setNickname(String nickname){this.nickname = nickname;}

    public String getFname(){return fname;}
    public void setFname(String fname){this.fname = fname;}

    public String getLname(){return lname;}
    public void setLname(String lname){this.lname = lname;}

    public String getFullname(){return fullname;}
    public void setFullname(String fullname){this.fullname = fullname;}

    public String getStartpage(){return startpage;}
    public void setStartpage(String startpage){this.startpage = startpage;}

    public String getAvatar(){return avatar;}
    public void setAvatar(String avatar){this.avatar = avatar;}

    public String getCid(){return cid;}
    public void setCid(String cid){this.cid = cid;}

    public String getFn_name(){return fn_name;}
    public void setFn_name(String fn_name){this.fn_name = fn_name;}

    public String getNumberpost(){return numberpost;}
    public void setNumberpost(String numberpost){this.numberpost = numberpost;}

    public String getCnumber(){return cnumber;}
    public void setCnumber(String cnumber){this.cnumber = cnumber;}

    public Integer getPage(){return page;}
    public void setPage(Integer page){this.page = page;}

    public Integer getId(){return id;}
    public void setId(Integer id){this.id = id;}

    public String getSendName(){return sendName;}
    public void setSendName(String sendName){this.sendName = sendName;}

    public String getSendText(){return sendText;}
    public void setSendText(String sendText){this.sendText = sendText;}

    public String getLang(){return lang;}
    public void setLang(String lang){this.lang = lang;}

    public String getLatitude(){return latitude;}
    public void setLatitude(String latitude){this.latitude = latitude;}

    public String getLongtitude(){return longtitude;}
    public void setLongtitude(String longtitude){this.longtitude = longtitude;}

    public String getPlatform(){return platform;}
    public void setPlatform(String platform){this.platform = platform;}

    public String getKeyword(){return keyword;}
    public void setKeyword(String keyword){this.keyword = keyword;}

    public String getAllId(){return allId;}
    public void setAllId(String allId){this.allId = allId;}

    public String getType(){return type;}
    public void setType(String type){this.type = type;}

    public String getReason(){return reason;}
    public void setReason(String reason){this.reason = reason;}

    public String getTable(){return table;}
    public void setTable(String table){this.table = table;}

    public String getTid(){return tid;}
    public void setTid(String tid){this.tid = tid;}

    public String getSubject(){return subject;}
    public void setSubject(String subject){this.subject = subject;}

    public String getDescription(){return description;}
    public void setDescription(String description){this.description = description;}

    public String getEmail(){return email;}
    public void setEmail(String email){this.email = email;}

    public String getUploadKey(){return uploadKey;}
    public void setUploadKey(String uploadKey){this.uploadKey = uploadKey;}

    public String getPassword(){return password;}
    public void setPassword(String password){this.password = password;}

    public String getConfirm_password(){return confirm_password;}
    public void setConfirm_password(String confirm_password){this.confirm_password = confirm_password;}

    public String getUsername(){return username;}
    public void setUsername(String username){this.username = username;}

    public String getFacebook_id(){return facebook_id;}
    public void setFacebook_id(String facebook_id){this.facebook_id = facebook_id;}

    public String getLogin_type(){return login_type;}
    public void setLogin_type(String login_type){this.login_type = login_type;}

    public String getLine_id(){return line_id;}
    public void setLine_id(String line_id){this.line_id = line_id;}

    public String getDetail(){return detail;}
    public void setDetail(String detail){this.detail = detail;}

    public String getContact2(){return contact2;}
    public void setContact2(String contact2){this.contact2 = contact2;}

    public String getTitle(){return title;}
    public void setTitle(String title){this.title = title;}

    public String getTel(){return tel;}
    public void setTel(String tel){this.tel = tel;}

    public String getAddress(){return address;}
    public void setAddress(String address){this.address = address;}

    public String getFilter_gov(){return filter_gov;}
    public void setFilter_gov(String filter_gov){this.filter_gov = filter_gov;}

    public String getWantCall(){return wantCall;}
    public void setWantCall(String wantCall){this.wantCall = wantCall;}

    public String getName(){return name;}
    public void setName(String name){this.name = name;}

    public String getLocal_id(){return local_id;}
    public void setLocal_id(String local_id){this.local_id = local_id;}

    public String getStart_date(){return start_date;}
    public void setStart_date(String start_date){this.start_date = start_date;}

    public String getEnd_date(){return end_date;}
    public void setEnd_date(String end_date){this.end_date = end_date;}

    public String getFax(){return fax;}
    public void setFax(String fax){this.fax = fax;}

    public String getAssign_sdate(){return assign_sdate;}
    public void setAssign_sdate(String assign_sdate){this.assign_sdate = assign_sdate;}

    public String getImg_path(){return img_path;}
    public void setImg_path(String img_path){this.img_path = img_path;}

    public String getNotification(){return notification;}
    public void setNotification(String notification){this.notification = notification;}

    public String getProvince_id(){return province_id;}
    public void setProvince_id(String province_id){this.province_id = province_id;}

    public String getAmphur_id(){return amphur_id;}
    public void setAmphur_id(String amphur_id){this.amphur_id = amphur_id;}

    public String getTambon(){return tambon;}
    public void setTambon(String tambon){this.tambon = tambon;}
}
