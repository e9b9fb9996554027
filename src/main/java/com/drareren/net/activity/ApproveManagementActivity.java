/*
 * Identity-verification form. The user picks two ID-card photos from the gallery with a 1:1 crop,
 * types a name, ID number and alipay field, and chooses an area from the local area table.
 * Everything is then submitted as a multipart upload. onCreate builds the views, wires listeners
 * and the reply handler, and fixes the two temp-file paths. onClick opens the area dialog or the
 * picker, and onActivityResult previews the returned thumbnails. getHTTP posts on a worker thread
 * and passes the server reply to handler on the main thread, which opens settings when the status
 * is 0001.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.adapter.CenterOnly_RecyclerViewAdapter;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Url_Str;
import com.drareren.net.helper.AreaHelper;
import com.drareren.net.util.HttpURLConnectionFileUtiles;
import com.drareren.net.util.SendNetOffcastUtil;
import com.drareren.net.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApproveManagementActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

    //请求相册
    private final int REQUEST_CODE_PICK_IMAGE = 3;
    /**
     * These request codes let onActivityResult tell which ID-card view a picked image belongs to.
     * The values 3 and 4 only need to differ from each other.
     */
    private final int REQUEST_CODE_PICK_IMAGE_POSITIVE = 4;
    //拿到标题栏控件
    private ImageView iv_title_leftimg;
    /**
     * Only the back arrow and the second right-hand icon are shown. The icon gets a click
     * listener, but onClick has no case for it.
     */
    private ImageView iv_title_rightimg_two;
    private TextView tv_title_name;
    //拿到界面控件
    private ImageView iv_approvemanagement_handidcard;
    private ImageView iv_approvemanagement_positiveidcard;
    private EditText et_approvemanagement_name;
    private EditText et_approvemanagement_idcard;
    private EditText et_approvemanagement_alipay;
    private Button btn_approvemanagement_commit;
    private TextView tv_approvemanagement_area;
    private LinearLayout ll_approvemanagement_choosearea;

    //定义文件
    private File sdcardTempFile;
    /**
     * These are the output paths handed to the picker as EXTRA_OUTPUT. getHTTP uploads these same
     * two File objects.
     */
    private File sdcardTempFile2;

    /**
     * handler is created in init on the main thread, so its handleMessage may update views and
     * start activities. handler2 is only assigned when the area dialog opens, and it exists to
     * close that dialog.
     */
    private Handler handler;
    private Handler handler2;
    private ToastUtils toastUtils = new ToastUtils(this);
    /**
     * Holds the id string of the area confirmed through the Snackbar. It stays null until a
     * confirm finds a matching name, and getHTTP sends it as the area parameter.
     */
    private String area= null; //网络请求中的片区id
    //地址数据库
    private  AreaHelper areaHelper;
    private Cursor cursor2;
    /**
     * info_list is rebuilt every time the area dialog opens. The item and confirm callbacks read
     * names from it by adapter position.
     */
    private List<Map<String, Object>> info_list;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //取消标题
        setContentView(R.layout.activity_approve_management);

        //拿到区域数据库
        areaHelper = new AreaHelper(ApproveManagementActivity.this);

        // initView must run first, because init calls methods on the fields that initView assigns.
        initView();
        init();

        //指定临时文件的路径
        sdcardTempFile = new File(getApplicationContext().getExternalFilesDir(null)+"/approvePic", "hand_IDcard" + SystemClock.currentThreadTimeMillis() + ".jpg");
        sdcardTempFile2 = new File(getApplicationContext().getExternalFilesDir(null)+"/approvePic", "positive_IDcard" + SystemClock.currentThreadTimeMillis() + ".jpg");
    }

    /** 初始化View*/
    private void initView() {
        //标题栏控件
        iv_title_leftimg = (ImageView) findViewById(R.id.iv_title_leftimg);
        iv_title_rightimg_two = (ImageView) findViewById(R.id.iv_title_rightimg_two);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        //界面控件
        iv_approvemanagement_handidcard = (ImageView) findViewById(R.id.iv_approvemanagement_handidcard);
        iv_approvemanagement_positiveidcard = (ImageView) findViewById(R.id.iv_approvemanagement_positiveidcard);
        et_approvemanagement_name = (EditText) findViewById(R.id.et_approvemanagement_name);
        et_approvemanagement_idcard = (EditText) findViewById(R.id.et_approvemanagement_idcardnum);
        et_approvemanagement_alipay = (EditText) findViewById(R.id.et_approvemanagement_alipay);
        tv_approvemanagement_area = (TextView) findViewById(R.id.tv_approvemanagement_choosearea);
        btn_approvemanagement_commit = (Button) findViewById(R.id.btn_approvemanagement_commit);
        ll_approvemanagement_choosearea = (LinearLayout) findViewById(R.id.ll_approvemanagement_choosearea);
    }

    /** 初始化数据*/
    private void init() {
        //标题栏
        iv_title_leftimg.setVisibility(View.VISIBLE);
        iv_title_rightimg_two.setVisibility(View.VISIBLE);
        tv_title_name.setText("认证管理");
        iv_title_leftimg.setOnClickListener(this);
        iv_title_rightimg_two.setOnClickListener(this);

        //设置软键盘按钮为下一步
        et_approvemanagement_name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        et_approvemanagement_idcard.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        et_approvemanagement_alipay.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        //设置软键盘按钮的监听事件
        et_approvemanagement_name.setOnEditorActionListener(this);
        et_approvemanagement_idcard.setOnEditorActionListener(this);
        et_approvemanagement_alipay.setOnEditorActionListener(this);

        //控件点击事件
        iv_approvemanagement_handidcard.setOnClickListener(this);
        iv_approvemanagement_positiveidcard.setOnClickListener(this);
        btn_approvemanagement_commit.setOnClickListener(this);
        ll_approvemanagement_choosearea.setOnClickListener(this);

        // Parses the upload reply. A status of "0001" counts as success: it opens
        // SettingsActivity, finishes this form and toasts the confirmation. Any other status
        // toasts a failure. A reply that is not JSON is only printed, and the user sees nothing.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    if ("0001".equals(jsonObject.optString("status"))) {
                        Intent settingsIntent = new Intent(ApproveManagementActivity.this,SettingsActivity.class);
                        startActivity(settingsIntent);
                        finish();
                        toastUtils.showShort("成功提交信息，等待认证");
                    }else{
                        toastUtils.showShort("信息提交失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onClick(View v) {

        // The picker intent is built on every click, but only the two ID-card cases launch it. The
        // crop extras ask for a square crop scaled to 200x200. "return-data" asks for the bitmap
        // in the result's "data" extra, which onActivityResult reads.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.PICK"); //系统提供
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.putExtra("crop", "true");//显示的裁剪框
        intent.putExtra("outputX", 200);//输出图片的宽度
        intent.putExtra("outputY", 200);
        intent.putExtra("aspectX", 1);//裁剪框的宽度
        intent.putExtra("aspectY", 1);//裁剪框的高度
        intent.putExtra("return-data", true);

        switch (v.getId()){
            case R.id.iv_title_leftimg:
                onBackPressed();
                break;

            case R.id.ll_approvemanagement_choosearea:

                // Builds a three-column vertical grid of areas. Each entry is a map holding the
                // row's idstr as "id" and its "name".
                View areaView = LayoutInflater.from(this).inflate(R.layout.alertdialog_area, null);
                RecyclerView recyclerView = (RecyclerView) areaView.findViewById(R.id.recyclerview_area);
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                //从数据库中拿到当前地区对应的数据
                SQLiteDatabase db = areaHelper.getReadableDatabase();
                // Every row of the area table is read on the main thread. The cursor and database
                // are closed before the adapter is created, because the list already holds the
                // strings.
                cursor2 = db.query("area", null, null, null, null, null, null);
                info_list = new ArrayList<Map<String, Object>>();
                while (cursor2.moveToNext()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("id", cursor2.getString(cursor2.getColumnIndex("idstr")));
                    map.put("name", cursor2.getString(cursor2.getColumnIndex("name")));
                    info_list.add(map);
                }
                cursor2.close();
                db.close();
                final CenterOnly_RecyclerViewAdapter adapter = new CenterOnly_RecyclerViewAdapter(this,info_list);
                recyclerView.setAdapter(adapter);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                adapter.setOnItemClickLitener(new CenterOnly_RecyclerViewAdapter.OnItemClickLitener() {
                    @Override
                    public void onItemClick(View view, final int position) {
                        // Tapping an area only shows a Snackbar. The choice is applied when its
                        // "确定" action is pressed, so a tap without confirming changes nothing.
                        Snackbar snackbar = Snackbar.make(view.getRootView(), "选择了" + info_list.get(position).get("name"), Snackbar.LENGTH_LONG)
                                .setActionTextColor(getResources().getColor(R.color.white))
                                .setAction("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AreaHelper areaHelper = new AreaHelper(ApproveManagementActivity.this);

                                        SQLiteDatabase areaSQLdatabase = areaHelper.getReadableDatabase();
                                        // Scans every row for the chosen name. If several rows
                                        // share that name, the last match wins. If none matches,
                                        // area keeps its previous value while the label still
                                        // changes.
                                        Cursor cu = areaSQLdatabase.query("area", null, null, null, null, null, null);
                                        while (cu.moveToNext()) {
                                            if (cu.getString(cu.getColumnIndex("name")).equals(info_list.get(position).get("name").toString())){
                                                area = cu.getString(cu.getColumnIndex("idstr"));
                                            }
                                        }
                                        cu.close();
                                        areaSQLdatabase.close();
                                        tv_approvemanagement_area.setText(info_list.get(position).get("name").toString());

                                        // The close request goes through handler2 because only
                                        // that handler captured the dialog. handler2 is assigned
                                        // later in the same onClick, before any user tap can reach
                                        // this code.
                                        Message msg = new Message();
                                        msg.obj = "OK";
                                        handler2.sendMessage(msg);
                                    }
                                });

                        setSnackbarMessageTextColor(snackbar, getResources().getColor(R.color.red));
                        snackbar.show();
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                });

                // The dialog has no buttons. It closes through the Snackbar confirm or by the user
                // dismissing it.
                final Dialog alertDialog = new AlertDialog.Builder(this).
                        setTitle("选择片区").
                        setView(areaView).
                        create();

                alertDialog.show();


                // handler2 is replaced each time the dialog opens and captures that dialog
                // instance, so a confirm closes the most recently opened one.
                handler2 = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        // "OK" is the only message sent to handler2, and any other value is
                        // ignored.
                        if ("OK".equals(msg.obj.toString())){
                            alertDialog.cancel();
                        }
                    }
                };

                break;

            case R.id.iv_approvemanagement_handidcard:
                // EXTRA_OUTPUT points the picker at this activity's temp file. The on-screen
                // preview comes from the returned bitmap instead.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(sdcardTempFile)); // 指定目录
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);// 选择操作
                break;

            case R.id.iv_approvemanagement_positiveidcard:
                intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(sdcardTempFile2)); // 指定目录
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE_POSITIVE);// 选择操作
                break;

            case R.id.btn_approvemanagement_commit:
                //发送信息到服务器
                if (TextUtils.isEmpty(et_approvemanagement_name.getText().toString())
                        ||TextUtils.isEmpty(et_approvemanagement_idcard.getText().toString())
                        ||TextUtils.isEmpty(et_approvemanagement_alipay.getText().toString())
                        ||TextUtils.isEmpty(tv_approvemanagement_area.getText().toString())){
                    toastUtils.showShort("请输入完整信息");
                }else{
                    getHTTP();
                }
                break;
        }

    }


    /**
     *  上传认证信息和图片
     */
    private void getHTTP() {

        // The worker thread reads the EditText contents once, at send time, and the static phone
        // and token from Constant.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;
                String name = et_approvemanagement_name.getText().toString();
                String idcard = et_approvemanagement_idcard.getText().toString();
                String alipay = et_approvemanagement_alipay.getText().toString();

                Url_Str url_str = new Url_Str();

                Map<String,String> params = new HashMap<String, String>();
                params.put("phone",phone);
                params.put("token", token);
                params.put("name", name);
                params.put("alipay", alipay);
                params.put("area", area);
                params.put("idnum", idcard);

                // The part names are built from the thread CPU clock at send time, so they differ
                // from the temp file names. The different prefixes keep the two keys from
                // colliding.
                Map<String, File> files = new HashMap<String, File>();
                files.put("hand_IDcard" + SystemClock.currentThreadTimeMillis() + ".jpg", sdcardTempFile);
                files.put("positive_IDcard" + SystemClock.currentThreadTimeMillis() + ".jpg", sdcardTempFile2);

                try {
                    StringBuffer stringBuffer = HttpURLConnectionFileUtiles.post(url_str.API_URL_REGFEE, params, files);
                    Log.e("showtoast","上传成功"+stringBuffer);
                    Message message = new Message();
                    // A null reply is treated as no connection, and SendNetOffcastUtil broadcasts
                    // it. Otherwise the raw body goes to handler on the main thread. Exceptions
                    // from the post are only logged.
                    if(stringBuffer == null){
                        SendNetOffcastUtil.sendnetoffcast(ApproveManagementActivity.this);
                    }else{
                        message.obj = stringBuffer.toString();
                        handler.sendMessage(message);

                        Log.e("------地址",stringBuffer.toString());
                    }
                }catch (Exception e){
                    Log.e("showtoast","上传失败"+e);
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // requestCode selects the target view, and the bitmap is taken from the "data" extra that
        // the crop request asked for. When data is null, the preview is left unchanged.
        switch (requestCode){
            case REQUEST_CODE_PICK_IMAGE:
                //相册返回值，显示到imageview中
                if (data != null) {
                    Bitmap bitmap = data.getParcelableExtra("data");
                    iv_approvemanagement_handidcard.setImageBitmap(bitmap);

                }
                break;
            case REQUEST_CODE_PICK_IMAGE_POSITIVE:
                //相册返回值，显示到imageview中
                if (data != null) {
                    Bitmap bitmap = data.getParcelableExtra("data");
                    iv_approvemanagement_positiveidcard.setImageBitmap(bitmap);
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles only non-null Enter key events. Enter moves focus from name to ID number to the
     * alipay field, and on the last field it hides the keyboard. When event is null, as for a
     * soft-keyboard action, the method returns false so the framework's default IME_ACTION_NEXT
     * behaviour applies.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        //当点击设置的键之后，根据不同的控件获取不同的事件，来判断
        switch (v.getId()){
            case R.id.et_approvemanagement_name:
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    et_approvemanagement_idcard.requestFocus();
                    return true;
                }

                break;
            case R.id.et_approvemanagement_idcardnum:
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    et_approvemanagement_alipay.requestFocus();
                    return true;
                }

                break;
            case R.id.et_approvemanagement_alipay:
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                break;

        }
        return false;
    }
    /**
     * Recolors the Snackbar message by looking up its internal text view through the design
     * library's snackbar_text id. The method is static and uses no activity state.
     */
    public static void setSnackbarMessageTextColor(Snackbar snackbar, int color) {
        TextView snackbarText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(color);
    }

}
