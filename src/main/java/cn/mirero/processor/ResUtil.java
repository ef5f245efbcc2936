/*
 * Resolves resource ids by name and type in the context's package, so library code can find
 * layouts and views without compiled R constants.
 */
package cn.mirero.processor;

import android.content.Context;

/**
 * 按名称查找资源id
 */
public final class ResUtil {

	private ResUtil() {
	}

	public static int getLayoutId(Context context, String name) {
		return getResId(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getResId(context, name, "id");
	}

	/**
	 * Looks the resource up in the context's package, so a calling app's merged resources are
	 * found under their names.
	 */
	public static int getResId(Context context, String name, String type) {
		// getIdentifier returns 0 when no resource of that name and type exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
