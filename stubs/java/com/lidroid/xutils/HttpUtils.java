// Stand-in for xUtils 2's HttpUtils (no reachable registry serves xUtils): download() fetches the
// URL into the target file with OkHttp on a background thread and calls back on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {
	private int timeout = 15000;

	public HttpUtils configTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	/**
	 * Returns nothing in this stub, whereas xUtils 2's download returns an HttpHandler through
	 * which the transfer can be cancelled.
	 */
	public void download(String url, String target, RequestCallBack<File> callBack) {
		Handler main = new Handler(Looper.getMainLooper());
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS).build();
		callBack.onStart();
		new Thread(() -> {
			File file = new File(target);
			try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
				if (!response.isSuccessful()) {
					throw new IOException("HTTP " + response.code());
				}
				long total = response.body().contentLength();
				long current = 0;
				try (InputStream in = response.body().byteStream();
						OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
						long loaded = current += n;
						main.post(() -> callBack.onLoading(total, loaded, false));
					}
				}
				main.post(() -> callBack.onSuccess(new ResponseInfo<>(file)));
			} catch (IOException e) {
				main.post(() -> callBack.onFailure(new HttpException(e), e.getMessage()));
			}
		}).start();
	}
}
