/*
 * Screen that, on creation, posts the stored phone and token to the region-list endpoint on a
 * background thread. A null reply triggers the offline broadcast, and a reply body is only written
 * to the log.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.drareren.net.R;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;

public class AdressActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        gethttp();
    }

    private void gethttp() {
        // The request runs on a new thread because Android forbids network access on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;

                Url_Str url_str = new Url_Str();
                String write_byte = "token="+token+"&phone="+phone;
                new HttpUrlConnectionUtils(AdressActivity.this);
                StringBuffer sb = HttpUrlConnectionUtils.httpconnection(url_str.API_URL_REGIONLIST, write_byte);
                // A null buffer from the helper is treated as a failed connection, so
                // SendNetOffcastUtil broadcasts the offline state.
                if(sb == null){
                    SendNetOffcastUtil.sendnetoffcast(AdressActivity.this);
                }else{
                    Log.e("------地址",sb.toString());
                }
            }
        }).start();
    }
}
