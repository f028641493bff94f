/*
 * Stores and reads reply templates in the replymould table of the helper's shared SQLite database.
 * The constructor opens one writable connection that every method reuses until closeDB closes it,
 * so no method should be called after that. Writes take a MouldContent and bind its fields in a
 * fixed order. Reads return only the current user's rows, newest addTime first, rebuilt into
 * MouldContent objects.
 */
package com.daldania.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daldania.doctoranswer.domain.Mould.MouldContent;
import com.daldania.doctoranswer.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {
	
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;
	
	
	
	public DatabaseManager(Context context) {
		dbHelper=DatabaseHelper.getInstance(context);
		database=dbHelper.getWritableDatabase();
		this.context = context;
	}
	/**
	 * 回复模板一次性添加
	 * @param mouldList
	 */
	public void addList(List<MouldContent> mouldList){
		// All inserts share one transaction. If any insert throws, setTransactionSuccessful is
		// skipped and endTransaction rolls back every row of the batch.
		database.beginTransaction();
		try {
			for(MouldContent mould : mouldList){
				// The leading null fills the first column, and the five values follow the table's
				// column order, so a change to that order must change this list too.
				database.execSQL("INSERT INTO replymould VALUES(null,?,?,?,?,?)", new Object[] {
						mould.getTemplateId(),
						mould.getUserId(),
						mould.getTitle(),
						mould.getContent(),
						mould.getAddTime(),
						});
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();	
		}
	}

	/**
	 * 回复模板添加
	 * @param mould
	 */
	public void addMould(MouldContent mould){
		database.execSQL("INSERT INTO replymould VALUES(null, ?, ?, ?,?,?)", new Object[] {
				mould.getTemplateId(),
				mould.getUserId(),
				mould.getTitle(),
				mould.getContent(),
				mould.getAddTime(),
				});
	}
	
	/**
	 * 清空表
	 */
	public void clearTable(){
		database.execSQL("DELETE FROM replymould");
	}
	
	/**
	 * 更新一条模板
	 * @param mould  
	 */
	public void updateMould(MouldContent mould){
		database.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("title", mould.getTitle());
			cv.put("content", mould.getContent());
			cv.put("addTime", mould.getAddTime());
			// Rows are matched by templateId and userId is left unchanged; a templateId with no
			// row updates nothing.
			database.update("replymould", cv, "templateId = ?", new String[] { mould.getTemplateId() });
			database.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			database.endTransaction(); // 处理完成
		}
	}
	
	/**
	 * 删除回复模板 
	 */
	public void deleteMould(MouldContent mould) {
		database.delete("replymould", "templateId = ?", new String[] { mould.getTemplateId() });
	}
	
	public void deleteMould(String id) {
		database.delete("replymould", "templateId = ?", new String[] { id });
	}
	
	
	/**
	 * 查询所要的回复模板
	 * @return
	 */
	public List<MouldContent> queryMould(){
		database.beginTransaction();
		ArrayList<MouldContent> mouldList = new ArrayList<MouldContent>();
		try {
			Cursor c = queryTheCursor();
			while (c.moveToNext()) {
				MouldContent mould = new MouldContent();
				// Columns are looked up by name, so the column order of SELECT * does not matter
				// here.
				mould.templateId = c.getString(c.getColumnIndex("templateId"));
				mould.userId = c.getString(c.getColumnIndex("userId"));
				mould.title = c.getString(c.getColumnIndex("title"));
				mould.content = c.getString(c.getColumnIndex("content"));
				mould.addTime = c.getString(c.getColumnIndex("addTime"));
				mouldList.add(mould);
			}
			database.setTransactionSuccessful();
			c.close();
		} catch (Throwable e) {
			
		}
		database.endTransaction();
		return mouldList;
	}
	
	/**
	 * Returns an open cursor that the caller must close. The user id is read from CommonUtil on
	 * each call, so results follow whoever is logged in at that moment.
	 */
	public Cursor queryTheCursor(){
		String userId = CommonUtil.getUserId(context);
		// 用户ID为空时不匹配任何记录
		if (userId == null) {
			return database.rawQuery("SELECT * FROM replymould where userId=null ORDER BY  addTime DESC", null);
		}
		Cursor c=database.rawQuery("SELECT * FROM replymould where userId=? ORDER BY  addTime DESC", new String[] { userId });
		return c;
	}
	
	public void deleteTable(){
		database.delete("replymould",null , null);
	}
	
	//关闭数据库
	public void closeDB(){
		database.close();
	}
}
