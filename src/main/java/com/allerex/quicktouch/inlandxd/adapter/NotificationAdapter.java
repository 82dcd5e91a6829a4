package com.allerex.quicktouch.inlandxd.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allerex.quicktouch.inlandxd.R;
import com.allerex.quicktouch.inlandxd.bean.EasyTouchMessage;
import com.shere.simpletools.common.log.LogUtil;

import java.util.Date;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {
	private static final String logTag = NotificationAdapter.class.getSimpleName();
	public List<EasyTouchMessage> messages;
	private Context context;

	public NotificationAdapter(Context context, List<EasyTouchMessage> messages) {
		this.context = context;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.notification_item, null);
		}
		EasyTouchMessage message = messages.get(position);
		ImageView iconView = convertView.findViewById(R.id.icon);
		TextView titleView = convertView.findViewById(R.id.title);

		// 没有图标和标题时使用程序的图标和名称
		PackageManager packageManager = context.getPackageManager();
		iconView.setImageBitmap(message.icon);
		titleView.setText(message.title);
		try {
			ApplicationInfo info = packageManager.getApplicationInfo(message.packageName, 0);
			if (message.icon == null) {
				iconView.setImageDrawable(packageManager.getApplicationIcon(info));
			}
			if (TextUtils.isEmpty(message.title)) {
				titleView.setText(packageManager.getApplicationLabel(info));
			}
		} catch (NameNotFoundException e) {
			LogUtil.logException(logTag, e);
		}
		((TextView) convertView.findViewById(R.id.content)).setText(message.content);
		((TextView) convertView.findViewById(R.id.time)).setText(DateFormat.getTimeFormat(context).format(new Date(message.when)));
		return convertView;
	}
}
