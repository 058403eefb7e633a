/*
 * Shows one page at a time of service inquiries for a given entId, filtered by isReply and a
 * keyword, and lets the user expand a row, open the pricing screen for it, delete it or view its
 * pictures. Every request goes through one HttpManager, and its reply comes back to onResponse,
 * onFailed or onError keyed by a request tag. The shared state is the accumulated list, the next
 * page number and the inquiry id of the last quote tap. The HttpManager is only built in
 * onCreateView, so search, onLoad, onRefresh and the broadcast receiver all need the view to exist
 * first.
 */
package com.evlalio.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.evlalio.carent.ImageViewActivity;
import com.evlalio.carent.PriceActivity;
import com.evlalio.carent.R;
import com.evlalio.global.Global;
import com.evlalio.global.Size;
import com.evlalio.httpmanager.HttpConstants;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Utils;
import com.evlalio.view.LoadListView;
import com.evlalio.view.LoadListView.OnLoadListener;
import com.evlalio.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers paging from LoadListView: onLoad fetches the next page, and onRefresh starts over at
 * page 1.
 */
public class PriceFragment extends Fragment implements OnHttpListener, OnClickListener, OnLoadListener {

	private HttpManager http;
	private MyAdapter adapter;
	private List<Map<String, Object>> list;
	private String entId = "0";
	private String isReply = "2";
	/**
	 * Holds the id of the row whose quote button was tapped last; the TOPRICEINQUIRY reply reads
	 * it.
	 */
	private String serInquiryId = "0";
	private String keyword = ""; // 搜索关键字

	/**
	 * Next page to request; every list reply raises it by one, and every reload path resets it to
	 * 1.
	 */
	private int pageNum = 1;
	/**
	 * Also the full-page size: a reply with fewer rows than this marks the end of the list.
	 */
	private int pageSize = 5;

	private LoadListView lv;

	/**
	 * Any broadcast with this action reloads the list from page 1.
	 */
	public static final String ACTION_PRICE_REFRESH = "com.evlalio.carent.price.refresh";

	/**
	 * Used when the system rebuilds the fragment; the filter then comes from the saved state.
	 */
	public PriceFragment() {
	}

	public PriceFragment(String entId, String isReply) {
		this.entId = entId;
		this.isReply = isReply;
	}

	public PriceFragment(String entId, String isReply, String keyword) {
		this.entId = entId;
		this.isReply = isReply;
		this.keyword = keyword;
	}

	/**
	 * A fragment that the system rebuilds comes through the empty constructor, so its filter is
	 * taken back from the state saved in onSaveInstanceState.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			entId = savedInstanceState.getString("entId");
			isReply = savedInstanceState.getString("isReply");
			keyword = savedInstanceState.getString("keyword");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("entId", entId);
		outState.putString("isReply", isReply);
		outState.putString("keyword", keyword);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A new HttpManager is made for each view, with this fragment as the listener for its
		// replies.
		http = new HttpManager(getActivity());
		http.setListener(this);
		View view = inflater.inflate(R.layout.wait_listview, null);
		lv = (LoadListView) view.findViewById(R.id.wait_ser_lv);
		lv.setOnLoadListener(this);
		adapter = new MyAdapter();
		lv.setAdapter(adapter);

		IntentFilter intentFilter = new IntentFilter(ACTION_PRICE_REFRESH);
		// Registered here and unregistered in onDestroyView; the refresh broadcast resets to page 1
		// like a pull-to-refresh.
		getActivity().registerReceiver(myBroadcastReceiver, intentFilter);
		return view;
	}

	/**
	 * Stores the new keyword and reloads from page 1, so the results match the new search.
	 */
	public void search(String keyword) {
		this.keyword = keyword;
		onRefresh();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(myBroadcastReceiver);
	}

	/**
	 * Makes sure only the first onResume loads page 1; later resumes keep the rows already loaded.
	 */
	private boolean first = true;

	@Override
	public void onResume() {
		super.onResume();
		if (first) {
			pageNum = 1;
			// Passes false as the last argument, as onLoad does, while the refresh paths pass
			// true.
			http.QueryAllInquiry(entId, isReply, keyword, pageNum + "", pageSize + "", false);
			first = false;
		}
		// The StatService calls in onResume and onPause come in pairs.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);

	}

	@Override
	public void onLoad() {
		// Requests pageNum, which the previous list reply has already raised, so no page is
		// fetched twice.
		http.QueryAllInquiry(entId, isReply, keyword, pageNum + "", pageSize + "", false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onResponse(int tag, JSONObject jo) throws JSONException {
		switch (tag) {
		case HttpConstants.QUERYALLINQUIRY: // 询价列表
			// The footer stops loading before parsing, so it also stops if getJSONArray throws.
			lv.loadComplete();
			List<Map<String, Object>> l = Utils.jsonArray2List(jo.getJSONArray("inquiryWithCarList"));
			// With pageSize 5, a reply of 3 rows calls haveNoMore, and so does a null list.
			if (l == null || l.size() < pageSize) {
				lv.haveNoMore();
			}
			// Page 1 replaces the list outright, which may leave it null; getCount then reports 0.
			if (pageNum == 1) {
				list = l;
			} else if (l == null || l.isEmpty()) {
				lv.haveNoMore();
			} else {
				list.addAll(l);
			}
			adapter.notifyDataSetChanged();
			// Raised even after an empty page; for example, a full page 1 sets pageNum to 2 for
			// the next onLoad.
			pageNum++;
			break;
		case HttpConstants.TOPRICEINQUIRY: // 去报价
			// Forwards three strings from the reply plus the saved serInquiryId, under request
			// code TOPRICE, so the result comes back to onActivityResult.
			Intent intent = new Intent(getActivity(), PriceActivity.class);
			intent.putExtra("entSerName", jo.getString("entSerName"));
			intent.putExtra("partsList", jo.getString("partsList"));
			intent.putExtra("entInfo", jo.getString("entInfo"));
			intent.putExtra("serInquiryId", serInquiryId);
			startActivityForResult(intent, TOPRICE);
			getActivity().overridePendingTransition(R.anim.left2right_in, R.anim.left2right_out);
			break;
		case HttpConstants.DELETEINQUIRY: // 删除询价
			Log.makeToast(getActivity(), getString(R.string.del_success));
			// After a successful delete, the list is rebuilt from page 1 so the removed row
			// disappears.
			pageNum = 1;
			http.QueryAllInquiry(entId, isReply, keyword, pageNum + "", pageSize + "", true);
			break;
		}
	}

	/**
	 * Request code for the pricing screen.
	 */
	int TOPRICE = 3;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The requestCode is not checked: any RESULT_OK result reloads page 1.
		if (resultCode == Activity.RESULT_OK) {
			pageNum = 1;
			http.QueryAllInquiry(entId, isReply, keyword, pageNum + "", pageSize + "", true);
		}
	}

	@Override
	public void onFailed(int tag, String code) {
		// A failed list load only stops the loading footer; failed quote and delete requests show
		// the message that ResultCode maps from the code.
		switch (tag) {
		case HttpConstants.QUERYALLINQUIRY:
			lv.loadComplete();
			break;
		case HttpConstants.TOPRICEINQUIRY:
		case HttpConstants.DELETEINQUIRY:
			Log.makeToast(getActivity(), ResultCode.getFailedMsg(code));
			break;
		}
	}

	@Override
	public void onError(String error, int statusCode, int tag) {
		// Same split as onFailed, but the toast shows the raw error text.
		switch (tag) {
		case HttpConstants.QUERYALLINQUIRY:
			lv.loadComplete();
			break;
		case HttpConstants.TOPRICEINQUIRY:
		case HttpConstants.DELETEINQUIRY:
			Log.makeToast(getActivity(), error);
			break;
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Reads the fragment's list field directly, so notifyDataSetChanged must follow every change
	 * to that field.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			// Only called for positions below getCount, so list is not null here.
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unused")
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Views are looked up once per inflated row and kept in a ViewHolder stored as the
			// view's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.price_lv_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.price_item_name);
				holder.price = (TextView) convertView.findViewById(R.id.price_item_price);
				holder.carNo = (TextView) convertView.findViewById(R.id.price_item_car_no);
				holder.carModel = (TextView) convertView.findViewById(R.id.price_item_car_model);
				holder.distance = (TextView) convertView.findViewById(R.id.price_item_distance);
				holder.upDown = (TextView) convertView.findViewById(R.id.price_item_up_down);
				holder.body = (TextView) convertView.findViewById(R.id.price_item_body);
				holder.toPrice = (TextView) convertView.findViewById(R.id.price_item_toprice);
				holder.del = (TextView) convertView.findViewById(R.id.price_item_del);
				holder.arrow = (ImageView) convertView.findViewById(R.id.price_item_up_arrow);
				holder.gv = (NoScrollGridView) convertView.findViewById(R.id.price_item_img_gv);
				holder.ent_layout = (RelativeLayout) convertView.findViewById(R.id.price_item_ent_layout);
				holder.detail_layout = (LinearLayout) convertView.findViewById(R.id.price_item_detail_layout);
				holder.toPrice_layout = (LinearLayout) convertView.findViewById(R.id.price_item_toprice_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// map and holder are final so the listeners below act on this row's data and views,
			// even after the view is recycled.
			final Map<String, Object> map = getItem(position);
			holder.name.setText(Utils.getMapString(map, "serItemName"));
			// Shows the item_money prefix followed by the range; lowPrice 100 and highPrice 200
			// give the prefix plus "100-200".
			holder.price.setText(getString(R.string.item_money) + Utils.getMapString(map, "lowPrice") + "-"
					+ Utils.getMapString(map, "highPrice"));
			holder.carNo.setText(Utils.getMapString(map, "carNo"));
			holder.carModel.setText(Utils.getMapString(map, "carBrandName") + " "
					+ Utils.getMapString(map, "carSeriesName"));
			holder.distance.setText(Utils.getMapString(map, "mileage"));
			holder.body.setText(Utils.getMapString(map, "inquriyContent"));

			// isReply : 0-待回复
			if (Utils.getMapString(map, "isReply").equals("0")) {
				holder.toPrice.setText(getString(R.string.no_price));
				holder.toPrice.setTextColor(getResources().getColor(R.color.find_org_loc));
				holder.del.setVisibility(View.GONE);
			} else {
				// A replied row shows its reply price and a delete button.
				holder.toPrice.setText(getString(R.string.item_money) + Utils.getMapString(map, "repyPrice"));
				holder.toPrice.setTextColor(getResources().getColor(R.color.color_tab));
				holder.del.setVisibility(View.VISIBLE);
			}
			// The id travels on the view's tag so the shared listener can read it back.
			holder.del.setTag(Utils.getMapString(map, "serInquiryId"));

			// isOwnerDel : 0-未删除,其他-车主删除
			if (!Utils.getMapString(map, "isOwnerDel").equals("0")) {
				// Comes after the isReply branch so that an owner deletion overrides the reply
				// text and colour set there.
				holder.toPrice.setTextColor(getResources().getColor(R.color.color_tab));
				holder.toPrice.setText(getString(R.string.owner_del));
				holder.del.setVisibility(View.VISIBLE);
			}

			// isExpand : 0-收缩,1-展开
			if (Utils.getMapString(map, "isExpand").equals("1")) {
				holder.detail_layout.setVisibility(View.VISIBLE);
				holder.upDown.setText(getString(R.string.up));
				holder.arrow.setImageResource(R.drawable.ic_up_arrow);
			} else {
				holder.detail_layout.setVisibility(View.GONE);
				holder.upDown.setText(getString(R.string.down));
				holder.arrow.setImageResource(R.drawable.ic_down_arrow);
			}

			holder.toPrice_layout.setTag(Utils.getMapString(map, "serInquiryId"));
			// One listener serves all three clickable views and tells them apart by view id.
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.price_item_ent_layout:
						if (holder.detail_layout.getVisibility() == View.GONE) {
							holder.detail_layout.setVisibility(View.VISIBLE);
							holder.upDown.setText(getString(R.string.up));
							holder.arrow.setImageResource(R.drawable.ic_up_arrow);
							map.put("isExpand", "1");
						} else {
							holder.detail_layout.setVisibility(View.GONE);
							holder.upDown.setText(getString(R.string.down));
							holder.arrow.setImageResource(R.drawable.ic_down_arrow);
							map.put("isExpand", "0");
						}
						break;
					case R.id.price_item_toprice_layout:
						// Saved before the request so the TOPRICEINQUIRY response can pass it on to
						// the pricing screen.
						serInquiryId = v.getTag().toString();
						http.ToPriceInquiry(entId, v.getTag().toString());
						break;
					case R.id.price_item_del:
						// Success is handled in onResponse, which reloads the list.
						http.DeleteInquiry(entId, v.getTag().toString());
						break;
					default:
						break;
					}
				}
			};
			holder.del.setOnClickListener(listener);
			holder.ent_layout.setOnClickListener(listener);
			holder.toPrice_layout.setOnClickListener(listener);

			// 报价图片
			if (!Utils.getMapString(map, "img1").equals("")) {
				List<Map<String, Object>> imgList = new ArrayList<Map<String, Object>>();
				for (int i = 1; i < 11; i++) {
					if (!Utils.getMapString(map, "img" + i).equals("")) {
						Map<String, Object> m = new HashMap<String, Object>();
						m.put("img", "" + i);
						imgList.add(m);
					}
				}

				SimpleAdapter adapter = new SimpleAdapter(getActivity(), imgList, R.layout.price_gv_item,
						new String[] { "img" }, new int[] { R.id.price_item_gv_img });
				// The binder takes over binding for the image view; returning true means
				// SimpleAdapter skips its default binding, and false leaves other views to it.
				adapter.setViewBinder(new ViewBinder() {
					@Override
					public boolean setViewValue(View view, final Object data, String textRepresentation) {
						if (view.getId() == R.id.price_item_gv_img) {
							int padding = Utils.dip2px(getActivity(), Global.padding);
							// Four columns with five gaps: a widthVal of 1080 and a padding of 20
							// px give (1080 - 100) / 4 = 245 px squares.
							int imgWidth = (Size.widthVal - 5 * padding) / 4;
							LayoutParams lp = new LayoutParams(imgWidth, imgWidth);
							view.setLayoutParams(lp);
							((ImageView) view).setScaleType(ScaleType.CENTER_CROP);
							// Each bound cell gets its own ImageLoader, which the click handler
							// below reuses.
							final ImageLoader imgloader = new ImageLoader(getActivity(), R.drawable.ic_launcher);
							imgloader.DisplayImage("http://" + Utils.getMapString(map, "img" + data.toString()),
									(ImageView) view, 0, 0, false);
							view.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// A tag of "1" opens the image viewer with the index, the row
									// map and the cell's screen position and size; any other tag
									// loads the image again with true as the last argument.
									if (v.getTag().toString().equals("1")) {
										Intent intent = new Intent(getActivity(), ImageViewActivity.class);
										intent.putExtra("imgPosition", Integer.parseInt(data.toString()));
										intent.putExtra("data", (HashMap<String, Object>) map);
										int[] location = new int[2];
										view.getLocationOnScreen(location);
										intent.putExtra("locationX", location[0]);
										intent.putExtra("locationY", location[1]);
										intent.putExtra("width", view.getWidth());
										intent.putExtra("height", view.getHeight());
										startActivity(intent);
										getActivity().overridePendingTransition(0, 0);
									} else {
										imgloader.DisplayImage(
												"http://" + Utils.getMapString(map, "img" + data.toString()),
												(ImageView) v, 0, 0, true);
									}
								}
							});
							return true;
						}
						return false;
					}
				});
				holder.gv.setAdapter(adapter);
			} else {
				// Rows without images clear the grid, so a recycled row does not keep the previous
				// row's pictures.
				holder.gv.setAdapter(null);
			}
			return convertView;
		}

		class ViewHolder {
			TextView name, price, carNo, carModel, distance, upDown, body, toPrice, del;
			NoScrollGridView gv;
			ImageView arrow;
			LinearLayout detail_layout, toPrice_layout;
			RelativeLayout ent_layout;
		}
	}

	@Override
	public void onRefresh() {
		pageNum = 1;
		http.QueryAllInquiry(entId, isReply, keyword, pageNum + "", pageSize + "", true);
	}

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Checks the action again even though the filter only registers this one.
			if (intent.getAction().equals(ACTION_PRICE_REFRESH)) {
				pageNum = 1;
				http.QueryAllInquiry(entId, isReply, keyword, pageNum + "", pageSize + "", true);
			}
		};
	};

}
