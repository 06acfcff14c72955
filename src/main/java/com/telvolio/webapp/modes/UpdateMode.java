/*
 * Gson target for the update answer: a code string, a message and a Datas block holding the
 * release texts, version number, force flag (a string; the tests use "0", "1" and "2") and
 * download path.
 */
package com.telvolio.webapp.modes;

public class UpdateMode {
	public static final String ERROR_CODE = "0";

	private String code;
	private String msg;
	private Datas datas;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public Datas getDatas() {
		return datas;
	}

	public static class Datas {
		private String title;
		private String site;
		private String sign;
		/**
		 * Gson reads JSON keys into fields of the same name, so v_no must keep its underscore.
		 */
		private int v_no;
		private String force;
		private String path;

		public String getTitle() {
			return title;
		}

		public String getSite() {
			return site;
		}

		public String getSign() {
			return sign;
		}

		public int getV_no() {
			return v_no;
		}

		public String getForce() {
			return force;
		}

		public String getPath() {
			return path;
		}
	}
}
