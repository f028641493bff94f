/*
 * Asks the user to confirm skipping a question, then posts the question id, user id and a token to
 * the server and reports the outcome. ignorePop shows a confirmation dialog whose positive button
 * calls ignore. ignore sends an asynchronous POST. While it runs, the triggering view is disabled
 * and the progress dialog is shown. Whether the call fails or succeeds, the view is re-enabled,
 * the progress dialog is dismissed, a toast is shown and the optional RequestListener is told the
 * result. The listener is read when the callback fires, so one set after ignore is called but
 * before the reply arrives is still notified.
 */
package com.daldania.doctoranswer.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.domain.NewQuestion;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.JsonUtil;
import com.daldania.doctoranswer.util.MyLog;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.ToastUtils;
import com.daldania.doctoranswer.widght.CusDialog;
import com.daldania.doctoranswer.widght.TipProgressDialog;

/**
 * 
 * 
 * @ClassName: IgnoreQuestionRequest
 * @Description: (不回答此题)
 * 
 */
public class IgnoreQuestionRequest {
    private static final String TAG = "IgnoreQuestionRequest";
    private Context mContext;
    /**
     * Created once in the constructor and reused by every request from this instance; getTipDialog
     * exposes it so callers can dismiss it themselves.
     */
    private TipProgressDialog mTipProgressDialog;
    /**
     * Optional; stays null until setOnRequestListener is called, and every use is null-checked, so
     * requests work without one.
     */
    private RequestListener mRequestListener;

    public IgnoreQuestionRequest(Context context) {
        mContext = context;
        mTipProgressDialog = new TipProgressDialog(context);
    }

    public TipProgressDialog getTipDialog() {
        return mTipProgressDialog;
    }

    /**
     * view may be null; it is only passed on to ignore, where it is disabled during the request.
     */
    public void ignorePop(final View view, final String questionId) {
        CusDialog.Builder builder = new CusDialog.Builder(this.mContext);
        builder.setMessage("确定不回答此题吗?");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The request starts before the dialog is dismissed; both happen on the same
                // click.
                ignore(view, questionId);
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is built in any case but shown only when a context is present.
        if (mContext != null) {
            dialog.show();
        }
    }

    public void ignore(final View view, final String questionId) {
        RequestParams params = new RequestParams();
        String userId = CommonUtil.getUserId(mContext);
        params.addBodyParameter("questionId", questionId);
        params.addBodyParameter("userId", userId);
        // The token is derived from the same user id sent above, so both come from CommonUtil and
        // must match.
        params.addBodyParameter("token", CommonUtil.getUserToken(userId));
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, "https://m.doctorapp.example/DoctorApi/Doctor14/Question/remove",
                params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
                // Disabling the view blocks repeat taps while the request is in flight; both
                // onFailure and onSuccess enable it again.
                if (view != null) {
                    view.setEnabled(false);
                }
                mTipProgressDialog.show("正在忽略该问题");
            }

            @Override
            public void onFailure(HttpException exception, String error) {
                MyLog.rE(TAG, exception, error);
                mTipProgressDialog.dismiss();
                if (view != null) {
                    view.setEnabled(true);
                }
                if (mRequestListener != null) {
                    // On a network failure the listener gets the error text, not a server body.
                    mRequestListener.finish(false, error);
                }
                ToastUtils.show(mContext, R.string.load_error);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                mTipProgressDialog.dismiss();
                if (view != null) {
                    view.setEnabled(true);
                }
                String result = responseInfo.result;
                MyLog.i("i", "详情：" + result);
                try {
                    // Success needs both a validated result and a non-empty "data" field. Any
                    // other case falls through to the error toast and finish(false, result). A
                    // parse problem is caught below and treated the same way, for example a
                    // ClassCastException if "data" is not a String.
                    if (ErrorUtil.validateResult(mContext, result)) {
                        String data = (String) JsonUtil.getField(result, "data", 0);
                        if (StringUtil.isNotEmpty(data)) {
                            if (mRequestListener != null) {
                                // The listener gets the whole raw response, not just the data
                                // field.
                                mRequestListener.finish(true, result);
                            }
                            ToastUtils.show(mContext, R.string.request_ignore_success);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ToastUtils.show(mContext, R.string.load_error);
                if (mRequestListener != null) {
                    mRequestListener.finish(false, result);
                }
            }
        });
    }

    public interface IgnoreQuestionRequestListener {
        public void success(NewQuestion.Data.QuestionContent questionContent);
    }

    /**
     * 请求结果监听
     */
    public interface RequestListener {
        /**
         * isSuccess is true only for a validated reply with non-empty data. result holds the
         * response body when the server replied, or the error message on a network failure.
         */
        public void finish(boolean isSuccess, String result);
    }

    public void setOnRequestListener(RequestListener listener) {
        mRequestListener = listener;
    }
}
