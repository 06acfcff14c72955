/*
 * Declares one GET to a caller-given full URL, adding package and version query parameters; the
 * JSON body is read into an UpdateMode.
 */
package com.telvolio.webapp.api;

import com.telvolio.webapp.modes.UpdateMode;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ServerAPI {
	@GET
	Call<UpdateMode> getUpdateInfo(@Url String url,
			@Query("package") String packageName,
			@Query("version") String versionCode);
}
