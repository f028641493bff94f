/*
 * Tests the doctor registration flow under Robolectric. The login screen opens the register form,
 * and each department or title picker runs as a DialogActivity whose result intent is handed back
 * to the form by hand. The mock service's snapshot and request count show what was sent. The
 * helpers chain together: fill types valid text fields, pick opens a picker, taps cells and
 * confirms it, and cell finds which of a row's two checkboxes is showing. Other tests drive the
 * picker adapters directly: the department cap, single-choice titles, rebinding of recycled rows
 * and the blank padding cell.
 */
package com.daldania.doctoranswer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daldania.doctoranswer.activity.DialogActivity;
import com.daldania.doctoranswer.activity.LoginActivity;
import com.daldania.doctoranswer.activity.MainActivity;
import com.daldania.doctoranswer.activity.NewQuestionActivity;
import com.daldania.doctoranswer.activity.RegisterActivity;
import com.daldania.doctoranswer.adapter.KeShiAdapter;
import com.daldania.doctoranswer.domain.KeShi;
import com.daldania.doctoranswer.domain.NewQuestion.Data.QuestionContent;
import com.daldania.doctoranswer.domain.Section;
import com.daldania.doctoranswer.fragment.NewQuestionFragment;
import com.daldania.doctoranswer.widght.RefreshListView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTestBase {
	/**
	 * A phone number the seeded doctors do not use, so registration with it succeeds; the taken
	 * case uses the base class's PHONE instead.
	 */
	private static final String NEW_PHONE = "13700137000";

	@Test
	public void registerThenLoginShowsQuestionsOfChosenDepartments() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.registe_btn);
		RegisterActivity register = next(login, RegisterActivity.class);
		fill(register, NEW_PHONE);
		pick(register, R.id.register_depart, 3, 4); // 皮肤性病 6, 五官科 7
		pick(register, R.id.register_doctor_title, 2); // 主治医师 3
		assertEquals("皮肤性病、五官科", text(register, R.id.register_depart));
		assertEquals("主治医师", text(register, R.id.register_doctor_title));
		click(register, R.id.register_btn);
		// The reply arrives asynchronously, and the register screen finishes only on success, so
		// waiting for that makes the toast and stored doctor safe to check.
		waitUntil(register::isFinishing);
		assertEquals("注册成功", latestToast());
		// The service starts with two doctors (the duplicate-phone test sees size 2), so the newly
		// registered doctor is appended at index 2.
		JsonObject doctor = service.snapshot().getAsJsonArray("doctors").get(2).getAsJsonObject();
		assertEquals(NEW_PHONE, doctor.get("phone").getAsString());
		// Grid positions 3 and 4 go out as department ids 6 and 7, so the request carries ids, not
		// positions.
		assertEquals("[6,7]", doctor.get("departments").toString());
		assertEquals(3, doctor.get("titleId").getAsInt());

		// The register screen finished and returned here, so the same login activity is reused to
		// log in with the new account.
		type(login, R.id.login_name, NEW_PHONE);
		type(login, R.id.password, "abc123");
		click(login, R.id.login_btn);
		MainActivity main = next(login, MainActivity.class);
		waitUntil(() -> main.findViewById(R.id.new_question_layout) != null);
		click(main, R.id.new_question_layout);
		NewQuestionActivity screen = next(main, NewQuestionActivity.class);
		// Idling the main looper attaches the fragment before its view is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View view = ((NewQuestionFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container)).getView();
		RefreshListView list = (RefreshListView) view.findViewById(R.id.refresh_listview);
		// Questions load asynchronously; an empty adapter means the reply has not been bound yet.
		waitUntil(() -> !questionIds(list).isEmpty());
		assertEquals("擅长科室", ((TextView) view.findViewById(R.id.selector_tv)).getText().toString());
		List<String> ids = questionIds(list);
		// Service order is not part of the contract, so ids are sorted; only questions 106 and 108
		// belong to departments 6 and 7.
		ids.sort(null);
		assertEquals("[106, 108]", ids.toString());
	}

	@Test
	public void usedPhoneShowsPhoneUsedAndStays() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(register, PHONE);
		pick(register, R.id.register_depart, 0);
		pick(register, R.id.register_doctor_title, 0);
		click(register, R.id.register_btn);
		waitUntil(() -> register.getString(R.string.phone_used).equals(latestToast()));
		assertFalse(register.isFinishing());
		// The count staying at 2 proves the rejected phone stored nothing.
		assertEquals(2, service.snapshot().getAsJsonArray("doctors").size());
		// 提交后立刻离开：回复到达时照常提示
		ShadowToast.reset();
		click(register, R.id.register_btn);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(register);
		waitUntil(() -> register.getString(R.string.phone_used).equals(latestToast()));
	}

	@Test
	public void missingFieldToastsAndSendsNothing() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(register, NEW_PHONE);
		// Each block refills valid fields and then breaks exactly one, so every toast can come
		// from only that field.
		type(register, R.id.register_password, "");
		assertToastOnSubmit(register, R.string.psd_empty);
		fill(register, NEW_PHONE);
		// A lone space must count as an empty name.
		type(register, R.id.register_real_name, " ");
		assertToastOnSubmit(register, R.string.name_empty);
		fill(register, NEW_PHONE);
		// A title is picked but no department yet, so the department check is the one that fires.
		pick(register, R.id.register_doctor_title, 4);
		assertToastOnSubmit(register, R.string.reg_depart_empty);
		pick(register, R.id.register_depart); // 什么都不选就确定
		assertToastOnSubmit(register, R.string.reg_depart_empty);
		assertFalse(register.isFinishing());
		// Zero requests proves every failed validation stops before any network call.
		assertEquals(0, service.requests());
	}

	@Test
	public void sectionAdapterRefusesFourthDepartment() {
		// max_select caps the department grid at three checked cells.
		Intent intent = new Intent().putExtra("max_select", 3);
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		GridView grid = (GridView) dialog.findViewById(R.id.menzhen_gridview);
		for (int p = 0; p < 4; p++) {
			cell(grid, p).performClick();
		}
		// Positions 0 to 2 were accepted, so the fourth tap is undone and its box stays unchecked.
		assertFalse(cell(grid, 3).isChecked());
		cell(grid, 3).performClick(); // 再点一次仍被拒绝
		assertFalse(cell(grid, 3).isChecked());
		cell(grid, 0).performClick(); // 取消一个后可以选第四个
		cell(grid, 3).performClick();
		assertTrue(cell(grid, 3).isChecked());
		// Positions 1, 2 and 3 are now held, so position 5 hits the cap too.
		cell(grid, 5).performClick();
		assertFalse(cell(grid, 5).isChecked());
		View row = grid.getChildAt(1); // 已选的儿科一格被回收给未选的五官科
		grid.getAdapter().getView(5, row, grid);
		assertFalse(((CheckBox) row.findViewById(R.id.check_box)).isChecked());
		// The result keeps positions 1 to 3 in grid order; the untaken 0 and the refused 5 are
		// absent.
		assertEquals("[儿科, 男科, 皮肤性病]", names(confirm(dialog)));
	}

	@Test
	public void keShiAdapterRebindsRecycledRows() {
		// Five blank items with a selection limit of 1, the third constructor argument.
		List<KeShi> items = Arrays.asList(new KeShi(), new KeShi(), new KeShi(), new KeShi(), new KeShi());
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		KeShiAdapter adapter = new KeShiAdapter(parent.getContext(), items, 1);
		assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1)); // 左右两种布局不互相复用
		// One row is bound to positions 4, 2, 0 and then 2 again, so each bind must reset both
		// visibility and checked state itself.
		View row = adapter.getView(4, null, parent);
		CheckBox box = (CheckBox) row.findViewById(R.id.check_box);
		assertEquals(View.INVISIBLE, box.getVisibility()); // 末尾无名称项
		adapter.getView(2, row, parent);
		assertEquals(View.VISIBLE, box.getVisibility());
		// Checking position 2 uses up the single allowed selection.
		box.setChecked(true);
		adapter.getView(0, row, parent);
		// Rebound to position 0, the box clears because only position 2 holds the selection.
		assertFalse(box.isChecked());
		box.setChecked(true); // 超过上限 1，被撤销
		assertFalse(box.isChecked());
		adapter.getView(2, row, parent);
		// Back on position 2 the box is checked again, so the adapter keeps selection by position,
		// not in the view.
		assertTrue(box.isChecked());
	}

	@Test
	public void singleAdapterKeepsOneTitleChecked() {
		// select_title turns the dialog into the title picker, whose rows use the single-choice
		// box.
		Intent intent = new Intent().putExtra("select_title", true);
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		GridView grid = (GridView) dialog.findViewById(R.id.menzhen_gridview);
		cell(grid, 1).performClick();
		cell(grid, 3).performClick();
		// After tapping 1 and then 3, only position 3 may remain checked.
		for (int p = 0; p < 5; p++) {
			assertEquals("position " + p, p == 3, cell(grid, p).isChecked());
		}
		assertEquals("[副主任医师]", names(confirm(dialog)));
	}

	@Test
	public void blankPaddingCellIsNotOffered() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(register, NEW_PHONE);
		// pick returns the confirmed dialog, so its grid can still be inspected.
		GridView departs = (GridView) pick(register, R.id.register_depart, 1).findViewById(R.id.menzhen_gridview);
		assertEquals(14, departs.getCount());
		// Position 13 is the trailing padding cell; it is bound fresh with a null convertView, and
		// its box must be hidden.
		assertEquals(View.INVISIBLE, departs.getAdapter().getView(13, null, departs).findViewById(R.id.check_box).getVisibility());
		// 职称选择框什么都不选就确定，或选中后又取消再确定，都不返回任何职称
		DialogActivity titles = pick(register, R.id.register_doctor_title);
		GridView grid = (GridView) titles.findViewById(R.id.menzhen_gridview);
		// Position 5 is the title grid's padding cell.
		assertEquals(View.INVISIBLE, cell(grid, 5).getVisibility());
		// Confirming with nothing ticked returns an empty list, not a missing extra.
		assertEquals(0, ((List<?>) shadowOf(titles).getResultIntent().getSerializableExtra("select_list")).size());
		assertEquals("", text(register, R.id.register_doctor_title));
		// Tapping position 2 twice toggles it back off.
		pick(register, R.id.register_doctor_title, 2, 2);
		assertEquals("", text(register, R.id.register_doctor_title));
		// The department was picked above, so only the title check is left to fail.
		assertToastOnSubmit(register, R.string.reg_doctor_title_empty);
		assertEquals(0, service.requests());
	}

	/**
	 * Sets valid phone, password and name; callers override one field afterwards to trigger a
	 * single validation toast.
	 */
	private static void fill(Activity register, String phone) {
		type(register, R.id.register_phone, phone);
		type(register, R.id.register_password, "abc123");
		type(register, R.id.register_real_name, "赵医生");
	}

	/**
	 * Idling after the click lets the toast posted by the click handler appear before it is read.
	 */
	private static void assertToastOnSubmit(Activity register, int message) {
		click(register, R.id.register_btn);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(register.getString(message), latestToast());
	}

	/** 点开选择框，点选各格子后确定，再把结果交回注册界面。 */
	private static DialogActivity pick(Activity register, int viewId, int... positions) {
		// With no positions given, the picker is confirmed with nothing ticked.
		click(register, viewId);
		DialogActivity dialog = next(register, DialogActivity.class);
		GridView grid = (GridView) dialog.findViewById(R.id.menzhen_gridview);
		for (int p : positions) {
			cell(grid, p).performClick();
		}
		Intent result = confirm(dialog);
		// receiveResult matches the dialog's starting intent to the register screen's pending
		// request and delivers its result code and intent to onActivityResult.
		shadowOf(register).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), result);
		return dialog;
	}

	private static Intent confirm(DialogActivity dialog) {
		click(dialog, R.id.select_btn);
		// Every confirm must finish the dialog with RESULT_OK; callers then read the chosen
		// Section list from "select_list".
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		return shadowOf(dialog).getResultIntent();
	}

	/** 格子里显示着的选择框（多选为 check_box，单选为 check_box_single）。 */
	private static CheckBox cell(GridView grid, int position) {
		// Idling first lets pending layout run, so the grid's children exist.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// getChildAt takes an on-screen index, so the first visible position is subtracted; the
		// cell must be on screen.
		View row = grid.getChildAt(position - grid.getFirstVisiblePosition());
		CheckBox box = (CheckBox) row.findViewById(R.id.check_box);
		// Each row holds both boxes; the multi-choice one is GONE in single mode, so the other box
		// is returned.
		return box.getVisibility() == View.GONE ? (CheckBox) row.findViewById(R.id.check_box_single) : box;
	}

	@SuppressWarnings("unchecked")
	private static String names(Intent result) {
		List<String> names = new ArrayList<String>();
		// "select_list" holds a serializable list of Section; only names are kept for comparison.
		for (Section s : (List<Section>) result.getSerializableExtra("select_list")) {
			names.add(s.getName());
		}
		return names.toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static List<String> questionIds(RefreshListView list) {
		// RefreshListView wraps its adapter in a HeaderViewListAdapter, so it is unwrapped to
		// count only question rows.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each bound row tags itself with its QuestionContent under key_tag; passing null
			// builds a fresh row per item.
			ids.add(((QuestionContent) adapter.getView(i, null, list).getTag(R.string.key_tag)).getId());
		}
		return ids;
	}
}
