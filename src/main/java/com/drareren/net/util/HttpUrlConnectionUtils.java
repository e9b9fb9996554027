/*
 * Sends one POST request and returns the whole response body as text, or null when the URL is
 * malformed or any I/O step fails, including connect or read timeouts of eight seconds each.
 */
package com.drareren.net.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 该类说明：通信工具类
 **/

public class HttpUrlConnectionUtils {
	public Context context;
	public HttpUrlConnectionUtils(Context context) {
		this.context = context;
	}
	/**
	 * 向服务器发送数据，并且返回服务端的数据
	 * @param httpUrl  请求地址
	 * @param write_byte  传输参数
	 * @return 服务端返回的数据，出错时为null
	 */
	public static StringBuffer httpconnection(String httpUrl, String write_byte){
		HttpURLConnection connection = null;
		
		try {
			URL url = new URL(httpUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(8000);// 连接超时时间
			connection.setReadTimeout(8000);//读取超时时间
			connection.setDoOutput(true);
			DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
			// The body is written before getInputStream, which sends the request and waits for the
			// reply; the parameters are sent exactly as given.
			outputStream.write(write_byte.getBytes("UTF-8"));
			InputStream inputStream = connection.getInputStream();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			StringBuffer stringBuffer = new StringBuffer();
			// readLine drops line terminators, so a multi-line response comes back joined into one
			// line; bytes are decoded with the platform default charset.
			while ((line = bufferedReader.readLine()) != null) {
				stringBuffer.append(line);
			}
			bufferedReader.close();
			outputStream.flush();
			outputStream.close();
			return stringBuffer;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}finally{
			// Runs on success and on both failure paths, so the connection is released every time.
			if (connection!=null) {
				connection.disconnect();
			}
		}
		
	}
	
}
