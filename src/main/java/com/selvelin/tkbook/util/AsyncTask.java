package com.selvelin.tkbook.util;

/**
 * The app's own name for the platform AsyncTask: download tasks are typed with it, and the
 * status, execute and progress members come from android.os.AsyncTask.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
