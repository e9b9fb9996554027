/*
 * Application subclass that runs once per process start: it initializes the Baidu map SDK with the
 * application context, then startBlackService starts the Umeng update check and the YunBa push
 * client, subscribes to the "test" topic and makes sure the approvePic folder exists under the
 * external files directory.
 */
package com.drareren.net;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;
import com.drareren.net.util.YunBaPushUtils;
import com.umeng.update.UmengUpdateAgent;

import io.yunba.android.manager.YunBaManager;

import java.io.File;

public class DrarerenApplication extends Application {

    private final static String TAG = DrarerenApplication.class.getSimpleName();
    private String fileName;

    @Override
    public void onCreate() {
        super.onCreate();
        //在使用 SDK 各组间之前初始化 context 信息，传入 ApplicationContext
        SDKInitializer.initialize(getApplicationContext());
       startBlackService();

    }
    /** 开启service */
    private void startBlackService() {
        UmengUpdateAgent.update(getApplicationContext()); //启动友盟，在线更新
        YunBaManager.start(getApplicationContext());
        YunBaPushUtils.scribeTopic(getApplicationContext(),"test");
        fileName = getApplicationContext().getExternalFilesDir(null)+"/approvePic";
        File file = new File(fileName);
        // mkdirs also creates missing parent folders, and ApproveManagementActivity builds its
        // ID-card image paths inside this folder.
        if(!file.exists()){
            file.mkdirs();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }

}
