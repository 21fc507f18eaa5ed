/*
 * Stores zip package URLs with a last-time value in table tb_zip through the database handle
 * inherited from BaseDao, and finds the row with the smallest time. getInstance creates one shared
 * instance lazily, and close drops it so that the next getInstance builds a new one.
 */
package cn.syvevik.touchshow.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * 
 * 说明:aro的Dao
 * 3D模型zip包下载链接及最后播放时间
 */
public class AroDao extends BaseDao {
	
	protected static final String TABLE_ARO = "tb_zip";

	private static AroDao instance;
	
	private AroDao(Context context) {
		super(context);
	}

	/**
	 * Later calls return the same object and ignore their context until close() clears the field.
	 */
	public static AroDao getInstance(Context context) {
		if (instance == null) {
			instance = new AroDao(context);
		}
		return instance;
	}

	/**
	 * 
	 * 插入数据
	 * @param url
	 * @param time
	 */
	public void insert(String url, String time) {
		ContentValues cv = new ContentValues();
		cv.put("zip_url", url);
		cv.put("zip_last_time", time);
		database.insert(TABLE_ARO, null, cv);
	}

	/**
	 * 
	 * 删除数据
	 * @param url
	 */
	public void delete(String url) {
		String whereClause = "zip_url = ?";
		String[] whereArgs = new String[] { url };
		database.delete(TABLE_ARO, whereClause, whereArgs);
	}

	/**
	 * 
	 * 删除所有数据
	 */
	public void deleteAll() {
		database.delete(TABLE_ARO, null, null);

	}

	/**
	 * 
	 * 更新数据
	 * @param url
	 * @param time
	 */
	public void update(String url, String time) {
		ContentValues cv = new ContentValues();
		cv.put("zip_last_time", time);
		String whereClause = "zip_url = ?";
		String[] whereArgs = new String[] { url };
		// Changes only the time column of rows whose url matches; an unknown url updates nothing.
		database.update(TABLE_ARO, cv, whereClause, whereArgs);
	}
	
	/**
	 * 
	 * 查询最久未播放的一个3D模型
	 * 
	 * @return 最久未播放的zip包url，无数据时为null
	 */
	public String queryAllStatic3D(){
		String fileURL =null;
		
		String sql="select * from tb_zip order by  zip_last_time asc limit 1";
		Cursor cursor=database.rawQuery(sql, null);
		// With limit 1 this loop runs at most once; on an empty table it never runs and null is
		// returned.
		while(cursor.moveToNext()){
			fileURL=cursor.getString(cursor.getColumnIndex("zip_url"));	
		}
		cursor.close();
		return fileURL;
	}
	
	@Override
	public void close() {
		super.close();
		instance = null;
	}
}
