/*
 * Shows the signed-in doctor's reply templates in a swipeable list and keeps a local database copy
 * in step with the server. A load posts the user id, the token and the stored MOULD_VERSION, and
 * DBThread parses the reply off the main thread. DBThread then either replaces the database rows,
 * shows an empty list or reuses the stored rows, and posts a result code to mHandler. mHandler
 * swaps the rows into the shared list on the main thread. Swiping a row exposes a delete action,
 * and tapping a row or the add button opens MouldDetailActivity with request code 100, whose
 * MODIFYED result triggers a reload.
 */
package com.daldania.doctoranswer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.daldania.database.DatabaseManager;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.adapter.MouldAdapter;
import com.daldania.doctoranswer.adapter.MouldAdapter.onRightItemClickListener;
import com.daldania.doctoranswer.domain.Mould;
import com.daldania.doctoranswer.domain.Mould.MouldContent;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.SharedPreferencesUtils;
import com.daldania.doctoranswer.util.StringUtil;
import com.daldania.doctoranswer.util.ToastUtils;
import com.daldania.doctoranswer.widght.HeadBar;
import com.daldania.doctoranswer.widght.SwipeListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模板列表
 */
public class MyMouldActivity extends Activity implements OnItemClickListener,
        OnClickListener {

    /**
     * Filled by ViewUtils.inject in onCreate, and its getRightViewWidth is handed to the adapter
     * so each row's swipe area matches the list's right-hand view.
     */
    @ViewInject(R.id.mould_lv)
    private SwipeListView mouldLV;
    private Context context;
    public static String REFRESH = "REFRESH";
    private MouldAdapter adapter;
    /**
     * The one list the adapter displays; it is changed only on the main thread, in mHandler and in
     * deleteMould's success callback, and click positions index straight into it.
     */
    private List<Mould.MouldContent> list;
    /**
     * Shared by loading, deleting and DBThread; each caller shows it only when it is not already
     * showing, so overlapping requests reuse one dialog.
     */
    private ProgressDialog dialog;
    @ViewInject(R.id.my_mould_headbar)
    private HeadBar headBar;
    @ViewInject(R.id.error_tv)
    private TextView errorTV;
    /**
     * Local cache of templates, used when the server reports that the stored version is still
     * current.
     */
    private DatabaseManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_mould);
        context = this;
        // Must run before init, because init uses headBar and mouldLV, which stay null until the
        // annotated fields are injected.
        ViewUtils.inject(this);
        init();
        mouldLV.setOnItemClickListener(this);
        errorTV.setOnClickListener(this);
    }

    private void init() {
        dbManager = new DatabaseManager(context);
        headBar.setTitleTvString("我的回复模板");
        headBar.setOtherBtnText(R.string.add_btn, AddListener);
        dialog = new ProgressDialog(context);
        list = new ArrayList<Mould.MouldContent>();
        // The adapter holds this same list instance, so later in-place changes followed by
        // notifyDataSetChanged are what it shows.
        adapter = new MouldAdapter(list, context, mouldLV.getRightViewWidth());
        // A tap on a row's swiped-out right view deletes the template at that row's position.
        adapter.setOnRightItemClickListener(new onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, int position) {
                deleteMould(position);
            }
        });
        mouldLV.setAdapter(adapter);
        getMouldData();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Opens an existing template with ENTER_MODE 0 and the row's MouldContent passed as a
        // Serializable under MOULD; request code 100 routes the answer to onActivityResult.
        Intent intent = new Intent(this, MouldDetailActivity.class);
        Bundle bundle = new Bundle();
        MouldContent mc = list.get(position);
        bundle.putSerializable("MOULD", mc);
        intent.putExtra(MouldDetailActivity.ENTER_MODE, 0);
        intent.putExtras(bundle);
        startActivityForResult(intent, 100);
    }

    /**
     * Opens an empty detail screen with ENTER_MODE 1 and no MOULD extra, using the same request
     * code 100 so an added template also triggers a reload.
     */
    private OnClickListener AddListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MyMouldActivity.this,
                    MouldDetailActivity.class);
            intent.putExtra(MouldDetailActivity.ENTER_MODE, 1);
            startActivityForResult(intent, 100);
        }
    };

    @OnClick(R.id.error_tv)
    @Override
    public void onClick(View v) {
        // The error text also acts as the retry button; it hides itself and shows the list before
        // reloading, and mHandler settles the final visibility.
        switch (v.getId()) {
            case R.id.error_tv:
                errorTV.setVisibility(View.GONE);
                mouldLV.setVisibility(View.VISIBLE);
                getMouldData();
                break;

        }
    }

    /* 从网络获取列表信息 */
    private void getMouldData() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.setMessage("正在获取模板列表...");
            dialog.show();
        }
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", CommonUtil.getUserId(context));
        params.addBodyParameter("token", CommonUtil.getUserToken(CommonUtil
                .getUserId(context)));
        // The stored MOULD_VERSION, or "0" when none has been saved, is sent so the server can
        // answer with an empty list when the local copy is current, in which case DBThread falls
        // back to the database.
        params.addBodyParameter("version",
                SharedPreferencesUtils.getStringParam(context,
                        "MOULD_VERSION", "0"));
        Log.i("info", "versiong = "
                + SharedPreferencesUtils.getStringParam(context,
                "MOULD_VERSION", "0"));
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST,
                "https://m.example/DoctorApi/Doctor14/Doctor/replyTemplate", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exception, String message) {
                        // Only dismisses the dialog and shows a toast; the list and the error view
                        // keep whatever state they had.
                        dialog.dismiss();
                        ToastUtils.show(context, R.string.login_fail);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        dialog.dismiss();
                        String data = response.result;
                        Log.i("info", "data = " + data);
                        // JSON parsing and database writes run on a worker thread, and the raw
                        // body, which may be null, is handed over as is.
                        new DBThread(data).start();
                    }
                });
    }

    /**
     * Turns one server reply into a message for mHandler: what 0 carries the list to show, -2
     * carries the raw body when result is not "1000", and -1 marks a null body or a JSON failure.
     */
    private class DBThread extends Thread {
        private String data;

        public DBThread(String data) {
            // The constructor runs on the main thread right after onSuccess dismissed the dialog,
            // so the dialog is shown again until mHandler dismisses it.
            if (!dialog.isShowing()) {
                dialog.show();
            }
            this.data = data;
        }

        @Override
        public void run() {
            // 更新列表：新的列表在此线程里填好，由 mHandler 在主线程换入
            List<MouldContent> list = new ArrayList<MouldContent>();
            if (data == null) { // 网络返回错误
                Message m = new Message();
                m.what = -1;
                mHandler.sendMessage(m);
            } else {
                try {
                    JSONObject jsondata = new JSONObject(data);
                    // getString throws JSONException when the result key is missing, which lands
                    // in the -1 branch below.
                    if (jsondata.getString("result").equals("1000")) {
                        Gson gson = new Gson();
                        Mould mould = gson.fromJson(data, Mould.class);
                        List<MouldContent> templates = mould.getData();
                        // Three cases. A non-empty list replaces every database row and saves the
                        // returned version. An empty list with version "0" means the user has no
                        // templates. Any other empty reply means the local copy is current, so the
                        // rows are read back from the database; for example, a stored version of
                        // "5" answered with no templates and version "5" shows the database rows.
                        if (templates.size() > 0) { // 先清空数据库数据，再添加数据库，
                            // 取出所有显示在界面list
                            dbManager.clearTable();
                            dbManager.addList(templates);
                            list.removeAll(list);
                            for (MouldContent mc : templates) {
                                list.add(mc);
                            }
                            // The version is stored after the rows are written, so it describes
                            // what the database now holds.
                            SharedPreferencesUtils.saveStringParam(context,
                                    "MOULD_VERSION", mould.getVersion());
                        } else if (templates.size() == 0 && mould.getVersion().equals("0")) {
                            list.removeAll(list);
                        } else {
                            // 如果数据库有数据，则直接取数据库数据显示
                            list.removeAll(list);
                            List<MouldContent> dbList = dbManager.queryMould();
                            for (MouldContent mc : dbList) {
                                list.add(mc);
                            }
                        }
                        Message m = new Message();
                        m.what = 0;
                        // m.obj carries this thread's local list rather than the adapter's field
                        // list, so the adapter's data is changed only inside mHandler.
                        m.obj = list;
                        mHandler.sendMessage(m);
                    } else {
                        Message m = new Message();
                        m.what = -2;
                        m.obj = data;
                        mHandler.sendMessage(m);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body is reported the same way as a missing one, with the
                    // tap-to-retry text.
                    Message m = new Message();
                    m.what = -1;
                    mHandler.sendMessage(m);
                }
            }

        }
    }

    /**
     * The row is removed locally only after the server answers with result "1000"; an empty reply,
     * a non-JSON reply or any other result just shows a failure toast and leaves the list
     * unchanged.
     */
    private void deleteMould(final int position) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.setMessage("正在删除模板...");
            dialog.show();
        }
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", CommonUtil.getUserId(context));
        params.addBodyParameter("token", CommonUtil.getUserToken(CommonUtil
                .getUserId(context)));
        params.addBodyParameter("templateId", list.get(position)
                .getTemplateId());
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST,
                "https://m.example/DoctorApi/Doctor14/Doctor/deleteReplyTemplate", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exception, String message) {
                        dialog.dismiss();
                        ToastUtils.show(context, R.string.login_fail);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        dialog.dismiss();
                        String data = response.result;
                        if (StringUtil.isEmpty(data)) {
                            Toast.makeText(context, "删除模板失败...", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            try {
                                JSONObject jsondata = new JSONObject(data);
                                if (jsondata.getString("result").equals("1000")) {
                                    Gson gson = new Gson();
                                    Mould mould = gson.fromJson(data,
                                            Mould.class);
                                    // The version in the delete reply is stored, so the next load
                                    // sends a version that matches the trimmed database.
                                    SharedPreferencesUtils.saveStringParam(
                                            context, "MOULD_VERSION",
                                            mould.getVersion());
                                    dbManager.deleteMould(list.get(position));
                                    list.remove(position);
                                    adapter.notifyDataSetChanged();
                                    if (list.size() == 0) { // 如果列表为空，显示提示信息
                                        mouldLV.setVisibility(View.GONE);
                                        errorTV.setVisibility(View.VISIBLE);
                                        errorTV.setText("你还没有添加模板");
                                    }
                                } else {
                                    Toast.makeText(context, "删除模板失败...",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(context, "删除模板失败...",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Created as a field on the main thread, so its messages run there, and it is the only place
     * where DBThread's result reaches the shared list.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            switch (msg.what) {
                case 0:
                    // The same list instance is cleared and refilled because the adapter holds it;
                    // an empty result switches to the no-templates prompt instead of the list.
                    list.clear();
                    list.addAll((List<Mould.MouldContent>) msg.obj);
                    adapter.notifyDataSetChanged();
                    if (list.size() == 0) {
                        mouldLV.setVisibility(View.GONE);
                        errorTV.setVisibility(View.VISIBLE);
                        errorTV.setText("你还没有添加模板");

                    } else {
                        mouldLV.setVisibility(View.VISIBLE);
                        errorTV.setVisibility(View.GONE);
                    }
                    break;
                case -2:
                    // For -2 the raw reply goes to ErrorUtil.validateResult before the
                    // tap-to-retry text is shown.
                    ErrorUtil.validateResult(context, msg.obj.toString());
                    mouldLV.setVisibility(View.GONE);
                    errorTV.setVisibility(View.VISIBLE);
                    errorTV.setText("获取模板失败，点击重试");
                    break;
                case -1:
                    mouldLV.setVisibility(View.GONE);
                    errorTV.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), "获取数据失败，请稍后再试",
                            Toast.LENGTH_SHORT).show();
                    errorTV.setText("获取模板失败，点击重试");
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the detail screen returned RESULT_OK with MODIFYED set to true; a
        // cancelled or unchanged detail screen keeps the current list.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    boolean needRefresh = data.getBooleanExtra(MouldDetailActivity.MODIFYED, false);
                    if (needRefresh) {
                        getMouldData();
                    }
                    break;
            }
        }
    }
}
