/*
 * Writes each uncaught exception's stack trace to a log file, then passes the exception on to the
 * handler that was installed before. init must run first: it stores the context used to find the
 * cache directory and registers the singleton as the default handler.
 */
package com.daldania.doctoranswer;

import android.content.Context;

import com.daldania.doctoranswer.util.CommonUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 未捕获异常处理：把堆栈写入缓存目录下的 crash-时间.log，再交给系统原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		// 已注册过时不再覆盖原处理器，避免把自己当成原处理器
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Each crash gets a separate file in the cache directory because the name carries the
		// current time in milliseconds.
		File file = new File(CommonUtil.getCacheDir(mContext), "crash-" + System.currentTimeMillis() + ".log");
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(file));
			ex.printStackTrace(writer);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// When no handler was installed before, the exception stops here after logging.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
