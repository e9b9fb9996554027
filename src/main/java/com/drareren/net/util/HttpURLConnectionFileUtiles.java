/*
 * Sends one multipart/form-data POST with the text fields first and then the files, and returns
 * the response body. Each part opens with a boundary line, file bytes are streamed as
 * application/octet-stream, and a closing boundary ends the body. Any IOException, including an
 * HTTP error status met when reading, yields null, and the connection is disconnected in every
 * case.
 */
package com.drareren.net.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 该类说明：multipart/form-data 表单加文件上传
 */
public class HttpURLConnectionFileUtiles {
	private static final String BOUNDARY = "----DrarerenFormBoundary7MA4YWxk";
	private static final String CRLF = "\r\n";

	public static StringBuffer post(String httpUrl, Map<String, String> params, Map<String, File> files) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(httpUrl).openConnection();
			connection.setRequestMethod("POST");
			// If a connect or read exceeds 8 seconds it throws SocketTimeoutException, which is an
			// IOException, so the method returns null.
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			// Each field is written as the boundary line, a Content-Disposition line, a blank
			// line, then the value and CRLF. Empty maps add no parts, but a null map throws.
			for (Map.Entry<String, String> e : params.entrySet()) {
				out.write(("--" + BOUNDARY + CRLF
						+ "Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + CRLF + CRLF
						+ e.getValue() + CRLF).getBytes("UTF-8"));
			}
			for (Map.Entry<String, File> e : files.entrySet()) {
				out.write(("--" + BOUNDARY + CRLF
						+ "Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
						+ e.getValue().getName() + "\"" + CRLF
						+ "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes("UTF-8"));
				FileInputStream in = new FileInputStream(e.getValue());
				byte[] buf = new byte[4096];
				int n;
				// read returns -1 at end of file, and only the n bytes actually read are written,
				// so a short final chunk is never padded.
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				in.close();
				// This CRLF ends the file content so the next boundary line starts on its own
				// line.
				out.write(CRLF.getBytes("UTF-8"));
			}
			// The trailing "--" after the boundary marks the end of the last part.
			out.write(("--" + BOUNDARY + "--" + CRLF).getBytes("UTF-8"));
			out.flush();
			out.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuffer stringBuffer = new StringBuffer();
			String line;
			// readLine drops line breaks, so a reply spread over several lines comes back as one
			// joined line.
			while ((line = reader.readLine()) != null) {
				stringBuffer.append(line);
			}
			reader.close();
			return stringBuffer;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
