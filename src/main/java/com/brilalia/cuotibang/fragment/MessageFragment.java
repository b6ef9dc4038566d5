/*
 * Shows the user's system messages in a ListView backed by the field messageList, which the inner
 * MessageAdapter reads directly. onCreateView only finds the views. onActivityCreated then gets
 * the context and UserInfo, wires up the adapter and click handler and starts the first load, so
 * loadMessages must not run before it. Each load posts userId to the notificationList address
 * through CHttpUtils. Its callback swaps in the parsed list and refreshes both the adapter and the
 * empty-state view. Tapping a row opens MessageDetailActivity with that message as an extra.
 */
package com.brilalia.cuotibang.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.activity.MessageDetailActivity;
import com.brilalia.cuotibang.entity.ServiceMessageInfo;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.TimeUtils;
import com.brilalia.cuotibang.util.UserInfo;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的消息: the user's system messages, loaded from the server each time the page is shown.
 */
public class MessageFragment extends Fragment {
	private Context context;
	private ListView message_lv;
	private View tv_no_data;
	private MessageAdapter adapter;
	/**
	 * The adapter, the click handler and the load callback all share this list. It is cleared and
	 * refilled in place and never replaced, so the adapter always sees the current contents.
	 */
	private List<ServiceMessageInfo> messageList = new ArrayList<ServiceMessageInfo>();
	private UserInfo userInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_message, container, false);
		message_lv = (ListView) rootView.findViewById(R.id.message_lv);
		tv_no_data = rootView.findViewById(R.id.tv_no_data);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		userInfo = UserInfo.getUserInfo(context);
		adapter = new MessageAdapter();
		message_lv.setAdapter(adapter);
		message_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, MessageDetailActivity.class);
				// position indexes messageList directly, which matches the rows because the
				// adapter reads the same list.
				intent.putExtra("serviceMessageInfo", messageList.get(position));
				startActivity(intent);
			}
		});
		// Runs before the load, so the empty view shows while the first request is in flight.
		updataNoData();
		loadMessages();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing the page again reloads, since hide/show does not run onActivityCreated.
		if (!hidden) {
			loadMessages();
		}
	}

	/**
	 * 从服务器获取系统消息
	 */
	private void loadMessages() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userInfo.userId);

		new CHttpUtils(context) {

			@Override
			public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
				if (isOk) {
					try {
						// The response must hold data.list, with msgTitle, msgContent and
						// createdTime in each item; any missing key throws JSONException.
						JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("list");
						List<ServiceMessageInfo> list = new ArrayList<ServiceMessageInfo>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject messageJson = jsonArray.getJSONObject(i);
							ServiceMessageInfo info = new ServiceMessageInfo();
							info.setMsgTitle(messageJson.getString("msgTitle"));
							info.setMsgContent(messageJson.getString("msgContent"));
							info.setCreatedTime(messageJson.getLong("createdTime"));
							list.add(info);
						}
						// The shown list is replaced only when the whole response parsed.
						messageList.clear();
						messageList.addAll(list);
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs when the request fails too, so the empty view matches whatever list is
				// left.
				updataNoData();
			}
		}.execute(HttpRequest.HttpMethod.POST, getString(R.string.notificationList), params);
	}

	private void updataNoData() {
		// Exactly one of the two views is visible: the empty text for zero messages and the list
		// otherwise.
		if (messageList.size() == 0) {
			tv_no_data.setVisibility(View.VISIBLE);
			message_lv.setVisibility(View.GONE);
		} else {
			tv_no_data.setVisibility(View.GONE);
			message_lv.setVisibility(View.VISIBLE);
		}
	}

	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Messages carry no id, so the position serves as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows take their ViewHolder from the tag instead of searching the layout
			// again.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_message_list, parent, false);
				holder = new ViewHolder();
				holder.message_title = (TextView) convertView.findViewById(R.id.message_title);
				holder.message_time = (TextView) convertView.findViewById(R.id.message_time);
				holder.message_content = (TextView) convertView.findViewById(R.id.message_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ServiceMessageInfo info = messageList.get(position);
			holder.message_title.setText(info.getMsgTitle());
			holder.message_time.setText(TimeUtils.convertTime(info.getCreatedTime()));
			holder.message_content.setText(info.getMsgContent());
			return convertView;
		}
	}

	/**
	 * Static, so holders keep no reference to the fragment.
	 */
	private static class ViewHolder {
		TextView message_title;
		TextView message_time;
		TextView message_content;
	}
}
