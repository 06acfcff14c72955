/*
 * Creates, once per process start, the Retrofit-backed ServerAPI that the rest of the app fetches
 * through the static getter.
 */
package com.telvolio.webapp;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.telvolio.kbszqqg.R;
import com.telvolio.webapp.api.ServerAPI;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainApplication extends Application {
	private static ServerAPI serverAPI;

	@Override
	public void onCreate() {
		super.onCreate();
		// The main-looper Handler acts as Retrofit's callback executor, so response callbacks can
		// touch views directly; getServerAPI returns null until this line has run.
		serverAPI = new Retrofit.Builder().baseUrl(getString(R.string.api_host))
				.addConverterFactory(GsonConverterFactory.create())
				.callbackExecutor(new Handler(Looper.getMainLooper())::post)
				.build().create(ServerAPI.class);
	}

	public static ServerAPI getServerAPI() {
		return serverAPI;
	}
}
