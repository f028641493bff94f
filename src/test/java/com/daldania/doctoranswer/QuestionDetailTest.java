/*
 * Exercises QuestionDetailActivity under Robolectric against the seeded service. The screen is
 * reached from the new-question lists, from the "my answers" list, or built directly from an
 * intent. open() records the last started Intent in `started` and its controller in `ctl`. Tests
 * copy `started` before opening the next screen so they can later feed results back with
 * receiveResult, and the voice test uses `ctl` to pause and stop the screen. Rows and buttons are
 * found by their text, and server effects are read from service.snapshot(). Voice tests plug a
 * sine-wave microphone into ShadowAudioRecord, listen on ShadowAudioTrack, and hear the app's
 * MyLog.i through the HeardLog shadow.
 */
package com.daldania.doctoranswer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldania.database.DatabaseManager;
import com.daldania.doctoranswer.activity.ChangeAnswerActivity;
import com.daldania.doctoranswer.activity.ImageShowActivity;
import com.daldania.doctoranswer.activity.MainActivity;
import com.daldania.doctoranswer.activity.MyQuestionMain;
import com.daldania.doctoranswer.activity.NewQuestionActivity;
import com.daldania.doctoranswer.activity.QuestionDetailActivity;
import com.daldania.doctoranswer.adapter.DetailQuestionAdapter;
import com.daldania.doctoranswer.util.DiskLruCache;
import com.daldania.doctoranswer.util.MyAudioManager;
import com.daldania.doctoranswer.util.MyLog;
import com.daldania.doctoranswer.util.TimeFormatUtil;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuestionDetailTest extends AppTestBase {
	/**
	 * Overwritten by every open(), so a test that needs an earlier intent copies it to a local
	 * first.
	 */
	private Intent started;
	/**
	 * Controller of the activity last built by open(); lets a test drive it through pause and
	 * stop.
	 */
	private ActivityController<? extends Activity> ctl;

	@Test
	public void viewShowsQuestionPicturesAnswersAndCopiesLink() {
		NewQuestionActivity nq = newQuestions(login());
		// Container child 1 is the first-question list; this row is question 105.
		tapRow(list(nq, 1), "宝宝八个月");
		QuestionDetailActivity d = detail(nq);
		JsonObject q = find("questions", "id", "105");
		View head = item(d, 0);
		assertEquals(q.get("content").getAsString(), text(head, R.id.question_title));
		assertEquals(TimeFormatUtil.formatMillisInDetail(d, q.get("time").getAsLong()), text(head, R.id.detail_time));
		assertEquals("0个回答", text(head, R.id.replay_count));
		// A question with zero answers shows the grey answer-count icon.
		assertEquals(R.drawable.count_answer_gray, shadowOf(head.findViewById(R.id.replay_ico).getBackground()).getCreatedFromResId());
		GridView grid = (GridView) head.findViewById(R.id.pic_gridview);
		// Tapping the second picture opens the image viewer on page 1 of 2.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.grid_image).performClick();
		ViewPager pager = (ViewPager) open(d, ImageShowActivity.class).findViewById(R.id.image_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		click(d, R.id.copy_url_btn);
		assertEquals("http://www.doctor-service.example/question/105.html",
				((ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// 追问列表中的问题：医生的回答与患者的追问，各有姓名与时间
		tapRow(list(nq, 0), "感冒一周了");
		QuestionDetailActivity f = detail(nq);
		// Follow-up question: header at 0, the doctor's answer 301 at 1, the patient's follow-up
		// at 2.
		assertEquals("1个回答", text(item(f, 0), R.id.replay_count));
		assertEquals("王明", text(item(f, 1), R.id.doctor_name));
		assertEquals(TimeFormatUtil.formatMillisInDetail(f, find("posts", "id", "301").get("time").getAsLong()),
				text(item(f, 1), R.id.doctor_time));
		assertEquals("朱先生", text(item(f, 2), R.id.user_name));
		assertEquals(View.VISIBLE, item(f, 2).findViewById(R.id.reask_pic).getVisibility());
	}

	@Test
	public void textAnswerNeedsTenCharsThenStoresReplyAndLeavesFollowUpList() {
		NewQuestionActivity nq = newQuestions(login());
		tapRow(list(nq, 0), "感冒一周了");
		QuestionDetailActivity d = detail(nq);
		// Copied before anything else can overwrite `started`; used below to deliver the result to
		// the list.
		Intent request = started;
		int requests = service.requests();
		// Three characters is under the ten-character minimum: the content_warm toast appears and
		// no request is made.
		type(d, R.id.inchat, "多喝水");
		click(d, R.id.send);
		assertEquals(d.getString(R.string.content_warm), latestToast());
		assertEquals(requests, service.requests());
		String reply = "先查血常规，发热超过三天请到医院复诊。";
		type(d, R.id.inchat, reply);
		click(d, R.id.send);
		// A valid reply finishes the screen with RESULT_OK and a REFRESH extra, and stores a post
		// against answer 301 with positive credit.
		waitUntil(d::isFinishing);
		assertEquals(d.getString(R.string.reply_success), latestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		Intent result = shadowOf(d).getResultIntent();
		assertTrue(result.getBooleanExtra("REFRESH", false));
		JsonObject post = last("posts");
		assertEquals(reply, post.get("content").getAsString());
		assertEquals("301", post.get("answerId").getAsString());
		assertTrue(post.get("credit").getAsInt() > 0);
		shadowOf(nq).receiveResult(request, Activity.RESULT_OK, result);
		// After the result, the answered follow-up leaves the list while the other one remains.
		waitUntil(() -> row(list(nq, 0), "感冒一周了") < 0 && row(list(nq, 0), "孩子一岁") > 0);
	}

	/** 记下应用经 MyLog.i 打出的话（MyLog 的开关关着，平时什么也不打） */
	@Implements(MyLog.class)
	public static class HeardLog {
		/**
		 * Thread-safe because the app may log from audio threads; static, so it can be read from
		 * the test body.
		 */
		static final List<String> said = new CopyOnWriteArrayList<>();

		@Implementation
		protected static void i(String msg) {
			said.add(msg);
		}
	}

	@Test
	@Config(shadows = HeardLog.class, instrumentedPackages = "com.daldania.doctoranswer.util")
	public void voiceAnswerRecordsUploadsAndListsAsVoice() throws Exception {
		NewQuestionActivity nq = newQuestions(login());
		tapRow(list(nq, 0), "孩子一岁");
		QuestionDetailActivity d = detail(nq);
		// The voice toggle shows the hold-to-talk button and hides the text input.
		click(d, R.id.sound_btn);
		View hold = d.findViewById(R.id.yy_input_btn);
		assertEquals(View.VISIBLE, hold.getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.input_layout).getVisibility());
		microphone();
		// 录音时长取自应用里的 System.currentTimeMillis：那是真实时间，不随主线程时钟走
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Holding for 2.1 s of real time, so the reported length must be 2 or 3 seconds, as the
		// regex below checks.
		Thread.sleep(2100);
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The label reads "试听 " followed by the length; substring(3) keeps only the length, such
		// as 2''.
		String length = ((TextView) find(dialog.getWindow().getDecorView(), "试听 ", false)).getText().toString().substring(3);
		assertTrue(length, length.matches("[23]''"));
		Thread.sleep(100); // 录音线程写完文件
		// 试听：刚录的声音（麦克风的正弦波）送到扬声器，播完回到应用给的回调
		List<byte[]> heard = new CopyOnWriteArrayList<>();
		// Clones each chunk written to the speaker, since the writer may reuse its buffer.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.add(data.clone()));
		// Plays the recording back and waits until the app's completion callback logs "我回来了".
		press(dialog, "试听 " + length);
		waitUntil(() -> HeardLog.said.contains("我回来了"));
		long samples = 0;
		double energy = 0;
		for (byte[] b : heard) {
			// Little-endian 16-bit PCM: the low byte is masked to unsigned and the high byte keeps
			// its sign. For example, bytes 0x40, 0x1F give 0x1F40 = 8000.
			for (int i = 0; i + 1 < b.length; i += 2, samples++) {
				energy += Math.pow((short) ((b[i] & 0xff) | (b[i + 1] << 8)), 2);
			}
		}
		// More than 8000 samples is over one second at the microphone's 8000 Hz rate. A sine of
		// amplitude 8000 has an RMS near 5657, so exceeding 3000 rules out silence.
		assertTrue("samples " + samples, samples > 8000);
		assertTrue("rms " + Math.sqrt(energy / samples), Math.sqrt(energy / samples) > 3000);
		// Confirming uploads the voice answer with mode 1, its length in seconds, and answer 307;
		// the uploaded file must match the local recording byte for byte.
		press(dialog, "确定");
		waitUntil(d::isFinishing);
		JsonObject post = last("posts");
		assertEquals(1, post.get("answerMode").getAsInt());
		assertEquals(length, post.get("playTime").getAsInt() + "''");
		assertEquals("307", post.get("answerId").getAsString());
		assertArrayEquals(Files.readAllBytes(new File(MyAudioManager.getRecordPath(d)).toPath()),
				read(post.get("voiceSrc").getAsString()));
		// Reloading follow-up 204/307 shows the new post as row 3, with the audio layout visible
		// and the text hidden.
		View row = item(direct(1, "204", "307"), 3);
		assertEquals(View.VISIBLE, row.findViewById(R.id.audio_ly).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.doctor_content).getVisibility());
		assertEquals(length, text(row, R.id.audio_long_tv));
	}

	@Test
	public void voiceAnswerDownloadsPlaysStopsAndStopsOnLeave() throws Exception {
		// Must run before the first MyAudioManager use in this test.
		freshAudio();
		// 先有一条语音下载失败（服务上没有的文件），之后的下载仍落到自己那一行
		Context app = RuntimeEnvironment.getApplication();
		// Starts a download of a file the service does not have, through the same manager.
		MyAudioManager.from(app).displayAudio(new LinearLayout(app), new ImageView(app), new ProgressBar(app),
				new TextView(app), service.url() + "/files/gone.spx");
		QuestionDetailActivity d = myAnswer("孩子拉肚子");
		View row = item(d, 1);
		// The progress bar shows while the voice downloads, then hides, and the row becomes
		// clickable.
		assertEquals(View.VISIBLE, row.findViewById(R.id.audio_probar).getVisibility());
		waitUntil(() -> row.findViewById(R.id.audio_probar).getVisibility() == View.GONE);
		assertTrue(row.findViewById(R.id.doctor_content_ly).isClickable());
		DetailQuestionAdapter adapter = (DetailQuestionAdapter) ((HeaderViewListAdapter)
				((ListView) d.findViewById(R.id.question_list)).getAdapter()).getWrappedAdapter();
		String voice = find("posts", "id", "303").get("voiceSrc").getAsString();
		// The cache path is derived from the voice URL inside the "audio" disk cache directory,
		// and its bytes equal the server's file.
		File cached = new File(adapter.mDiskCache.createFilePath(voice));
		assertEquals(DiskLruCache.getDiskCacheDir(d, "audio"), cached.getParentFile());
		assertArrayEquals(read(voice), Files.readAllBytes(cached.toPath()));
		// 扬声器：每写一段就停住，直到放开 gate，播放因此一直在进行
		CountDownLatch gate = new CountDownLatch(1);
		AtomicInteger writes = new AtomicInteger();
		// Each speaker write blocks until the gate opens, so playback can never finish. writes
		// counts the chunks that started.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			writes.incrementAndGet();
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		AudioManager am = (AudioManager) d.getSystemService(Context.AUDIO_SERVICE);
		View play = row.findViewById(R.id.audio_ly);
		try {
			// First click starts playback (animation running, in-call mode). The second click
			// stops it (normal mode), and the third starts it again. Pausing and stopping the
			// activity must then stop playback too.
			play.performClick();
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(60));
			AnimationDrawable anim = (AnimationDrawable) ((ImageView) row.findViewById(R.id.audio_play_iv)).getDrawable();
			assertTrue(anim.isRunning());
			assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
			waitUntil(() -> writes.get() == 1);
			play.performClick();
			assertFalse(anim.isRunning());
			assertEquals(AudioManager.MODE_NORMAL, am.getMode());
			play.performClick();
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(60));
			assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
			ctl.pause().stop();
			assertEquals(AudioManager.MODE_NORMAL, am.getMode());
		} finally {
			// Released in finally so blocked audio threads can exit even if an assertion fails.
			gate.countDown();
		}
		// Gives the unblocked threads 300ms to run; both playbacks must have stopped after their
		// first chunk.
		Thread.sleep(300);
		// 两次播放都停在第一段之后（整段语音约十段）
		assertTrue(writes.get() <= 2);
	}

	@Test
	public void templatePickFillsInput() {
		MainActivity main = login();
		// Login stores two answer templates in the local database; wait for both.
		waitUntil(() -> new DatabaseManager(main).queryMould().size() == 2);
		NewQuestionActivity nq = newQuestions(main);
		tapRow(list(nq, 0), "感冒一周了");
		QuestionDetailActivity d = detail(nq);
		click(d, R.id.mode_text);
		// mode_text opens a popup listing the templates. Picking "复查" fills the input and closes
		// the popup.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		tapRow((ListView) pop.getContentView().findViewById(R.id.window_list), "复查");
		assertEquals("建议一个月后复查，如有不适随时就诊。", text(d.getWindow().getDecorView(), R.id.inchat));
		assertFalse(pop.isShowing());
	}

	@Test
	public void ownTextAnswerEditsThroughChangeAnswerAndReloads() {
		QuestionDetailActivity d = myAnswer("感冒一周了");
		// Opened from "my answers", the screen is titled "问题详情", with no reply bar and no remove
		// button.
		assertEquals("问题详情", text(d.getWindow().getDecorView(), R.id.detail_title));
		assertEquals(View.GONE, d.findViewById(R.id.bottom_layout).getVisibility());
		assertEquals(View.GONE, item(d, 0).findViewById(R.id.remove_btn).getVisibility());
		ListView lv = (ListView) d.findViewById(R.id.question_list);
		// A long press on the patient's follow-up (position 2) starts nothing; on the doctor's own
		// answer (position 1) it opens ChangeAnswerActivity.
		lv.getOnItemLongClickListener().onItemLongClick(lv, item(d, 2), 2, 0);
		assertNull(shadowOf(d).peekNextStartedActivity());
		lv.getOnItemLongClickListener().onItemLongClick(lv, item(d, 1), 1, 0);
		ChangeAnswerActivity c = open(d, ChangeAnswerActivity.class);
		// Kept for delivering the edit's result back to the detail screen.
		Intent request = started;
		assertEquals(find("posts", "id", "301").get("content").getAsString(), text(c.getWindow().getDecorView(), R.id.answer_content));
		int requests = service.requests(), toasts = ShadowToast.shownToastCount();
		// Empty text is ignored silently, with no toast. 300 characters trips the limit toast.
		// Neither sends a request.
		type(c, R.id.answer_content, "");
		click(c, R.id.query_btn);
		assertEquals(toasts, ShadowToast.shownToastCount());
		// new char[300] is filled with '\0', so replacing it yields exactly 300 copies of '字'.
		type(c, R.id.answer_content, new String(new char[300]).replace('\0', '字'));
		click(c, R.id.query_btn);
		assertEquals("字数已达300上限", latestToast());
		assertEquals(requests, service.requests());
		String text = "多喝温水，注意休息；三天不退热请查血常规。";
		type(c, R.id.answer_content, text);
		click(c, R.id.query_btn);
		waitUntil(c::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals(text, find("posts", "id", "301").get("content").getAsString());
		// A null result intent is enough to trigger a reload; wait until the answer row shows the
		// edited text.
		shadowOf(d).receiveResult(request, Activity.RESULT_OK, null);
		waitUntil(() -> text.equals(text(item(d, 1), R.id.doctor_content)));
		// 重新载入后问题的图片仍只一份
		assertEquals(1, ((GridView) item(d, 0).findViewById(R.id.pic_gridview)).getAdapter().getCount());
	}

	@Test
	public void removeAndIgnoreFromHeaderReturnRefreshAndId() {
		NewQuestionActivity nq = newQuestions(login());
		// Pass 0 removes 101 through remove_btn, and pass 1 ignores 102 through the ignore button,
		// both from the header. Each returns REFRESH plus the question id.
		String[] rows = { "最近总是咳嗽", "孩子三岁" }, ids = { "101", "102" };
		int[] buttons = { R.id.remove_btn, R.id.ignoreQuestionButton };
		for (int i = 0; i < 2; i++) {
			tapRow(list(nq, 1), rows[i]);
			QuestionDetailActivity d = detail(nq);
			item(d, 0).findViewById(buttons[i]).performClick();
			press(ShadowDialog.getLatestDialog(), "确定");
			waitUntil(d::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
			assertTrue(shadowOf(d).getResultIntent().getBooleanExtra("REFRESH", false));
			assertEquals(ids[i], shadowOf(d).getResultIntent().getStringExtra("questionid"));
		}
		assertTrue(find("questions", "id", "101").get("removed").getAsBoolean());
		assertTrue(find("doctors", "userId", "1").get("ignored").toString().contains("\"102\""));
	}

	@Test
	public void removedQuestionClosesFailedLoadRetriesAndNoTemplatesToasts() {
		MainActivity main = login();
		// Question 211 is removed on the server, so the screen finishes at once with a toast and
		// REFRESH.
		QuestionDetailActivity removed = direct(0, "211", null);
		assertTrue(removed.isFinishing());
		assertEquals("该问题已移除！", latestToast());
		assertTrue(shadowOf(removed).getResultIntent().getBooleanExtra("REFRESH", false));
		// Nothing is expected to listen on port 1, so the load fails and nodata_text appears.
		// Restoring the host and tapping that text retries.
		System.setProperty("api.host", "http://127.0.0.1:1");
		QuestionDetailActivity d = Robolectric.buildActivity(QuestionDetailActivity.class,
				new Intent().putExtra("type", 0).putExtra("id", "101")).setup().get();
		waitUntil(() -> d.findViewById(R.id.nodata_text).getVisibility() == View.VISIBLE);
		System.setProperty("api.host", service.url());
		click(d, R.id.nodata_text);
		waitUntil(() -> d.findViewById(R.id.detail_layout).getVisibility() == View.VISIBLE);
		// In new-question mode (type 0) the title is "回答".
		assertEquals("回答", text(d.getWindow().getDecorView(), R.id.detail_title));
		waitUntil(() -> new DatabaseManager(main).queryMould().size() == 2);
		// Once the local table is cleared, tapping mode_text toasts that there are no templates.
		new DatabaseManager(main).clearTable();
		click(d, R.id.mode_text);
		assertEquals("当前您还有没有任何模板！", latestToast());
	}

	// ---- helpers ----

	/** 麦克风：440Hz、振幅 8000 的正弦波，按真实时间每 20ms 一帧 */
	private static void microphone() {
		// Counts reads so that each frame continues the wave's phase.
		AtomicInteger reads = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				int n = reads.getAndIncrement();
				// Paces each read at 20ms of real time, so the recording's length follows the wall
				// clock.
				LockSupport.parkNanos(20000000L);
				for (int i = 0; i < size / 2; i++) {
					// Sample index n*size/2 + i keeps the phase continuous across frames of equal
					// size. Dividing by 8000 treats it as the sample rate, so each frame of size
					// bytes holds size/2 samples.
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * size / 2 + i) / 8000));
					// Little-endian: low byte first, then the high byte.
					data[offset + 2 * i] = (byte) s;
					data[offset + 2 * i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
	}

	/** 门诊页的 新患问答，等追问列表与新问题列表都载入 */
	private NewQuestionActivity newQuestions(MainActivity main) {
		click(main, R.id.new_question_layout);
		NewQuestionActivity nq = open(main, NewQuestionActivity.class);
		// Waits until isRepleyQueLoading() reports true and the first-question list shows
		// "最近总是咳嗽".
		waitUntil(() -> nq.isRepleyQueLoading() && row(list(nq, 1), "最近总是咳嗽") > 0);
		return nq;
	}

	/** 门诊页的 我的回答，本月列表中含 text 的问题 */
	private QuestionDetailActivity myAnswer(String text) {
		MainActivity main = login();
		click(main, R.id.my_reply_layout);
		MyQuestionMain my = open(main, MyQuestionMain.class);
		tapRow((ListView) my.findViewById(R.id.xListView_myquestion_left), text);
		return detail(my);
	}

	private QuestionDetailActivity detail(Activity from) {
		QuestionDetailActivity d = open(from, QuestionDetailActivity.class);
		// A visible detail_layout means the question has loaded.
		waitUntil(() -> d.findViewById(R.id.detail_layout).getVisibility() == View.VISIBLE);
		return d;
	}

	private QuestionDetailActivity direct(int type, String id, String answerId) {
		QuestionDetailActivity d = Robolectric.buildActivity(QuestionDetailActivity.class, new Intent()
				.putExtra("type", type).putExtra("id", id).putExtra("answer_id", answerId)).setup().get();
		// Also returns once the activity is finishing, which happens when the question was
		// removed.
		waitUntil(() -> d.isFinishing() || d.findViewById(R.id.detail_layout).getVisibility() == View.VISIBLE);
		return d;
	}

	private <T extends Activity> T open(Activity from, Class<T> type) {
		// Polls for the started intent, checks its target class, and builds the activity through
		// setup(). It records both `started` and `ctl`.
		waitUntil(() -> (started = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), started.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, started).setup();
		ctl = c;
		return c.get();
	}

	/** NewQuestionActivity 的容器：0 追问列表，1 新问题列表 */
	private static ListView list(Activity a, int child) {
		// In this activity's container, child 0 holds the follow-up list and child 1 the
		// first-question list.
		return (ListView) ((ViewGroup) a.findViewById(R.id.container)).getChildAt(child).findViewById(R.id.refresh_listview);
	}

	private static View item(Activity detail, int position) {
		ListView lv = (ListView) detail.findViewById(R.id.question_list);
		// Position 0 of question_list is the question header; answers and follow-ups follow. Each
		// call inflates a fresh view.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static void tapRow(ListView list, String text) {
		// Waits for the text to appear, then clicks the fresh view at its position.
		waitUntil(() -> row(list, text) >= 0);
		int p = row(list, text);
		list.performItemClick(list.getAdapter().getView(p, null, list), p, 0);
	}

	private static int row(ListView list, String text) {
		// Matches by substring. Returns -1 when the adapter is null or no row contains the text.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (find(list.getAdapter().getView(i, null, list), text, false) != null) {
				return i;
			}
		}
		return -1;
	}

	/** v 之下文字含 text（exact 时等于 text）的视图 */
	private static View find(View v, String text, boolean exact) {
		// Pre-order search: a view's own text is tested before its children.
		String s = v instanceof TextView ? ((TextView) v).getText().toString() : null;
		if (s != null && (exact ? s.equals(text) : s.contains(text))) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text, exact);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void press(Dialog dialog, String text) {
		find(dialog.getWindow().getDecorView(), text, true).performClick();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private JsonObject find(String table, String key, String value) {
		// Scans a fresh snapshot; throws naming the table and value when nothing matches.
		for (JsonElement e : service.snapshot().getAsJsonArray(table)) {
			if (value.equals(e.getAsJsonObject().get(key).getAsString())) {
				return e.getAsJsonObject();
			}
		}
		throw new AssertionError(table + " " + value);
	}

	private JsonObject last(String table) {
		JsonArray all = service.snapshot().getAsJsonArray(table);
		// The last element of the table's array.
		return all.get(all.size() - 1).getAsJsonObject();
	}

	private static byte[] read(String url) throws Exception {
		// Downloads the whole body at url.
		try (InputStream in = new URL(url).openStream()) {
			return ByteStreams.toByteArray(in);
		}
	}

	/** MyAudioManager 的单例与它的应用是静态的，而每个测试有新的应用：换成本测试的 */
	private static void freshAudio() throws Exception {
		// Nulling both static fields makes the next MyAudioManager.from build a new instance bound
		// to this test's application.
		for (String name : new String[] { "audioManager", "myapp" }) {
			Field f = MyAudioManager.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}
}
