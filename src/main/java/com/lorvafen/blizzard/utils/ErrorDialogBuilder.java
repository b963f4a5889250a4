package com.lorvafen.blizzard.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Error dialogs shared by the screens: a connection error, a server error, or a given title and
 * message shown at once.
 */
public class ErrorDialogBuilder {
	Context cntx;

	public ErrorDialogBuilder(Context cntx) {
		this.cntx = cntx;
	}

	public ErrorDialogBuilder(Context cntx, String title, String message) {
		this.cntx = cntx;
		show(title, message);
	}

	public void showInetDialog() {
		show("Ошибка соединения", "Проверьте подключение к интернету");
	}

	public void showServerDialog() {
		show("Ошибка сервера", "Сервер не смог выполнить запрос");
	}

	private void show(String title, String message) {
		AlertDialog.Builder adb = new AlertDialog.Builder(cntx);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setPositiveButton("OK", null);
		adb.show();
	}
}
