/*
 * Shared constants that classes read as static fields through this interface: string keys,
 * orientation codes, a date-time pattern, display scale factors, timing values, a count limit and
 * a toast duration.
 */
package cn.syvevik.touchshow;

import android.widget.Toast;

public interface AppConstants {

	String APP_NAME = "TouchShow";

	String SELECTED_ORIENTATION_VERTICAL = "0";

	String SELECTED_ORIENTATION_HORIZONTAL = "1";

	String INTRODUCE = "INTRODUCE_1";

	/**
	 * This is a Toast duration flag, not a millisecond count; MainActivity passes it to
	 * Toast.makeText for the no-network message.
	 */
	int main_scan_neterror_time = Toast.LENGTH_LONG;

	String YMDHMS = "yyyy/MM/dd HH:mm:ss";

	String CAMERA_FACING = "camera_facing";

	float DISPLAY_SCALE_WIDHT = 1.25F;

	float DISPLAY_SCALE_HEIGHT = 1.4F;
	
	String CAMERA_DEGREE ="camera_degree";
	
	int SPLASH_HANDLER_DELAY_MS_1000 = 1000;
	
	int SCAN_ANMATION = 1200;
	
	/**
	 * 1*1000+3000 evaluates to 4000.
	 */
	int SCAN_ANMATION_DURATION_4000 = 1*1000+3000;
	/**
	 * 2*1000+3000 evaluates to 5000.
	 */
	int SCAN_ANMATION_DURATION_5000 = 2*1000+3000;
	
	int SCAN_THREAD_SLEEPTIME = 500;
	
	int MAX_3DZIP_COUNT = 10;
	
	String SERVER_MAINTENANCE_MESSAGE = "server_maintenance_message";
	
	String SERVER_MAINTENANCE_URL = "server_maintenance_url";
}
