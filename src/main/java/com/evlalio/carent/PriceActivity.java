/*
 * Lets the user quote a price for one service inquiry from labour hours, an hourly rate, a
 * discount and a list of parts, then submits the quote. initView fills the screen from intent
 * extras. The hourly rate and discount sit in read-only labels and move into their EditTexts only
 * while those have focus, which onFocusChange handles. Every edit, focus change, and part added or
 * removed calls countPrice, which recomputes both totals and enables confirm only when all inputs
 * are usable. Confirm sends the quote through httpMgr, and onResponse then broadcasts a refresh
 * and closes the screen.
 */
package com.evlalio.carent;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalio.fragment.PriceFragment;
import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpConstants;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Utils;
import com.evlalio.view.NoScrollListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceActivity extends BaseActivity implements View.OnFocusChangeListener, TextWatcher {

    /**
     * tv_manhourdiscount's tag holds the discount as a fraction (for example "0.8"), which is what
     * confirm sends. Its text shows the ten-point figure plus the discount suffix.
     */
    private TextView tv_manhourdiscount, tv_manhourprice, tv_project,
            tv_price_sum, tv_confirm, tv_manhourprice_sum;
    private EditText et_manhourdiscount, et_manhourprice, et_manhour;
    private ImageView img_add, img_sub;
    private NoScrollListView lv;
    /**
     * Id of the inquiry being quoted, sent with the quote on confirm.
     */
    private String serInquiryId;
    /**
     * One map per part row, with string values under partsName, partsNum and partsAmt. Adapter
     * rows write edits back into these maps, and confirm serialises them.
     */
    private List<Map<String, Object>> partsList;
    private MyAdapter mAdapter;
    /**
     * Parsed from the entInfo extra; only manHourPrice and manHourDiscount are read here, to seed
     * the starting rate and discount.
     */
    private Map<String, String> entInfo;


    @Override
    public void onResponse(int tag, JSONObject objs) throws JSONException {
        // Only PRICEINQUIRY is handled. On success it toasts, broadcasts
        // PriceFragment.ACTION_PRICE_REFRESH and closes this screen.
        switch (tag) {
            case HttpConstants.PRICEINQUIRY:
                Log.makeToast(this, getString(R.string.price_success));
                Intent intent = new Intent(PriceFragment.ACTION_PRICE_REFRESH);
                sendBroadcast(intent);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onFailed(int tag, String code) {
        // A failed PRICEINQUIRY shows the message ResultCode maps from the code and leaves the
        // screen and its inputs as they are.
        switch (tag) {
            case HttpConstants.PRICEINQUIRY:
                Log.makeToast(this, ResultCode.getFailedMsg(code));
                break;

            default:
                break;
        }
    }

    @Override
    public void onError(String message, int status, int tag) {
        // Errors of the submit show the given message as it is, and the screen stays open.
        switch (tag) {
            case HttpConstants.PRICEINQUIRY:
                Log.makeToast(this, message);
                break;


            default:
                break;
        }
    }

    @Override
    public int setContent() {
        return R.layout.price_activity;
    }

    @Override
    public void setTop() {

        top_left_img.setImageResource(R.drawable.ic_back_arrow);
        top_center.setText(R.string.to_price);
    }


    @Override
    public void initView() {

        et_manhourprice = (EditText) findViewById(R.id.toprice_manhourprice_et);
        et_manhour = (EditText) findViewById(R.id.toprice_manhour);
        tv_manhourprice = (TextView) findViewById(R.id.toprice_manhourprice);
        tv_manhourprice_sum = (TextView) findViewById(R.id.toprice_manhourprice_sum);
        tv_manhourdiscount = (TextView) findViewById(R.id.toprice_discount);
        et_manhourdiscount = (EditText) findViewById(R.id.toprice_discount_et);
        tv_project = (TextView) findViewById(R.id.toprice_project);
        tv_price_sum = (TextView) findViewById(R.id.toprice_sum);
        tv_confirm = (TextView) findViewById(R.id.toprice_confirm);
        img_add = (ImageView) findViewById(R.id.toprice_add);
        img_sub = (ImageView) findViewById(R.id.toprice_sub);
        lv = (NoScrollListView) findViewById(R.id.toprice_lv);

        // et_manhour gets only a text watcher. The rate and discount fields also need focus
        // callbacks, because focus decides which view holds their value. Nothing here attaches a
        // listener to tv_confirm; countPrice does that once the inputs are valid.
        img_add.setOnClickListener(this);
        img_sub.setOnClickListener(this);
        et_manhourprice.setOnFocusChangeListener(this);
        et_manhour.addTextChangedListener(this);
        et_manhourprice.addTextChangedListener(this);
        et_manhourdiscount.addTextChangedListener(this);
        et_manhourdiscount.setOnFocusChangeListener(this);
        serInquiryId = getIntent().getStringExtra("serInquiryId");

        tv_project.setText(getIntent().getStringExtra("entSerName"));
        try {
            partsList = Utils.jsonArray2List(new JSONArray(getIntent().getStringExtra("partsList")));
            entInfo = Utils.json2Map(new JSONObject(getIntent().getStringExtra("entInfo")));
            String price = entInfo.get("manHourPrice");
            // A missing rate becomes 0, so the label still holds a number after the money prefix.
            if (price == null || price.equals("")) {
                price = "0";
            }
            tv_manhourprice.setText(getString(R.string.item_money) + price);
            String discount = entInfo.get("manHourDiscount");
            // The discount is stored as a fraction and shown multiplied by ten. For example,
            // "0.85" shows as 8.5, and a missing one defaults to 1 and shows as 10.0, meaning no
            // reduction.
            if (discount == null || discount.equals("")) {
                discount = "1";
            }
            tv_manhourdiscount.setText(Double.parseDouble(discount) * 10 + getString(R.string.discount));
            // The tag keeps the raw entInfo value, not the defaulted one. countPrice overwrites it
            // with the parsed fraction whenever it runs with a discount in range.
            tv_manhourdiscount.setTag(entInfo.get("manHourDiscount"));

            // The adapter is set only if both JSON extras parse; on a JSONException the list is
            // left without one.
            mAdapter = new MyAdapter();
            lv.setAdapter(mAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onTopLeftClick() {
        finish();
        overridePendingTransition(R.anim.right2left_in, R.anim.right2left_out);
    }

    @Override
    public void onTopRightClick() {

    }

    /**
     * Shows one editable row per partsList map; a null list counts as zero rows.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return partsList == null ? 0 : partsList.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return partsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView. Every row therefore gets its
            // own three watchers, and no watchers stay attached to a recycled view that shows
            // another position.
            ViewHolder vh = new ViewHolder();
            View view = LayoutInflater.from(PriceActivity.this).inflate(R.layout.price_parts_item, null);
            vh.name = (EditText) view.findViewById(R.id.parts_name);
            vh.num = (EditText) view.findViewById(R.id.parts_num);
            vh.price = (EditText) view.findViewById(R.id.parts_price);
            view.setTag(vh);
            // Text is filled before the watchers are added, so loading a row neither writes back
            // to the map nor triggers countPrice.
            Map<String, Object> map = partsList.get(position);
            vh.name.setText(Utils.getMapString(map, "partsName"));
            vh.num.setText(Utils.getMapString(map, "partsNum"));
            vh.price.setText(Utils.getMapString(map, "partsAmt"));
            vh.name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Writes the edit into the map at the captured position and recomputes the
                    // totals. The other two watchers do the same for partsNum and partsAmt.
                    partsList.get(position).put("partsName", s.toString());
                    countPrice();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            vh.num.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    partsList.get(position).put("partsNum", s.toString());
                    countPrice();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            vh.price.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    partsList.get(position).put("partsAmt", s.toString());
                    countPrice();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            return view;
        }

        class ViewHolder {
            EditText name;
            EditText num;
            EditText price;
        }
    }

    /**
     * Labour cost is hours times rate times discount/10, shown on its own in tv_manhourprice_sum;
     * each part's partsAmt is then added for tv_price_sum. For example, 2 hours at 50 with
     * discount 8 gives 80, and parts of 30 and 20 bring the total to 130. Any unusable input
     * zeroes the total and sets flag false, which greys out confirm and removes its listener.
     */
    private void countPrice() {
        float price = 0;
        boolean flag = true;
        // "##.##" keeps at most two decimals and drops trailing zeros, so 80.0 prints as 80 and
        // 80.5 as 80.5.
        DecimalFormat df = new DecimalFormat("##.##");
        // While the rate field has focus its text is the live value; otherwise the value sits in
        // tv_manhourprice after the money prefix.
        if (et_manhourprice.isFocused()) {
            // A lone "." counts as empty here and below, since it is no number yet.
            if (!et_manhourprice.getText().toString().replace(".", "").equals("") && !et_manhour.getText().toString().replace(".", "").equals("")) {
                price += Float.parseFloat(et_manhour.getText().toString()) * Float.parseFloat(et_manhourprice.getText().toString());


            } else {
                price = 0;
                flag = false;
            }
            Log.d(TAG, "et_manhourprice have focused");
        } else {
            String manhourprice = tv_manhourprice.getText().toString();
            // At least two characters means the label holds something beyond its first character,
            // which substring(1) strips as the money prefix.
            if (manhourprice.replace(".", "").length() >= 2 && !et_manhour.getText().toString().replace(".", "").equals("")) {
                price += Float.parseFloat(et_manhour.getText().toString()) * Float.parseFloat(manhourprice.substring(1, manhourprice.length()));
            } else {
                price = 0;
                flag = false;
            }
            Log.d(TAG, "et_manhourprice no focused");
        }
        // The discount tip is hidden first and shown again by any branch below that rejects the
        // discount.
        findViewById(R.id.toprice_discount_tips).setVisibility(View.INVISIBLE);
        if (et_manhourdiscount.isFocused()) {
            if (et_manhourdiscount.getText().toString().replace(".", "").equals("")) {
                price = 0;
                findViewById(R.id.toprice_discount_tips).setVisibility(View.VISIBLE);
                flag = false;
            } else {
                float discount = Float.parseFloat(et_manhourdiscount.getText().toString());
                // The discount uses a ten-point scale, so only 0 to 10 is accepted. For example,
                // 8.5 multiplies the labour cost by 0.85 and stores "0.85" in the tag.
                if (discount >= 0 && discount <= 10) {
                    price *= discount / 10;
                    tv_manhourdiscount.setTag(discount / 10 + "");
                } else {
                    price = 0;
                    flag = false;
                    findViewById(R.id.toprice_discount_tips).setVisibility(View.VISIBLE);
                }
            }
            Log.d(TAG, "et_manhourdiscount have focused");
        } else {
            String manhourdiscount = tv_manhourdiscount.getText().toString();
            // Fewer than two characters means only the suffix, or nothing, is left, so there is no
            // number to parse.
            if (manhourdiscount.length() < 2) {
                price = 0;
                flag = false;
                findViewById(R.id.toprice_discount_tips).setVisibility(View.VISIBLE);
            } else {
                // Drops the last character, the discount suffix, to get the number. For example,
                // "8.0" followed by the suffix parses as 8.0.
                float discount = Float.parseFloat(manhourdiscount.substring(0, manhourdiscount.length() - 1));
                if (discount >= 0 && discount <= 10) {
                    price *= discount / 10;
                    tv_manhourdiscount.setTag(discount / 10 + "");
                } else {
                    price = 0;
                    flag = false;
                    findViewById(R.id.toprice_discount_tips).setVisibility(View.VISIBLE);
                }
            }
            Log.d(TAG, "et_manhourdiscount no focused");
        }
        // Shows the labour cost before parts are added; a rejected rate or discount shows 0 here.
        tv_manhourprice_sum.setText(df.format(price));

        if (partsList != null && !partsList.isEmpty()) {
            for (Map<String, Object> map : partsList) {
                // A row missing a name, a count or an amount (a lone "." counts as missing) zeroes
                // the whole total and stops the loop. partsNum is only checked; the amount is
                // added as entered.
                if (Utils.getMapString(map, "partsNum").equals("") || Utils.getMapString(map, "partsAmt").replace(".", "").equals("") || Utils.getMapString(map, "partsName").equals("")) {
                    price = 0;
                    flag = false;
                    break;
                } else {
                    price += Float.parseFloat(Utils.getMapString(map, "partsAmt"));
                }
            }
        }
        if (flag) {
            tv_confirm.setBackgroundResource(R.drawable.btn_confirm);
            tv_confirm.setTextColor(Color.WHITE);
            tv_confirm.setOnClickListener(this);
        } else {
            tv_confirm.setBackgroundResource(R.drawable.btn_confirm_gray);
            tv_confirm.setTextColor(getResources().getColor(R.color.color_tab_gray));
            tv_confirm.setOnClickListener(null);
        }
        tv_price_sum.setText(getString(R.string.item_money) + df.format(price));
    }

    @Override
    public void onOtherClick(View v) {
        switch (v.getId()) {
            // A new part starts with empty fields, so the countPrice that follows disables confirm
            // until the row is filled in.
            case R.id.toprice_add:
                if (partsList == null) {
                    partsList = new ArrayList<>();
                }
                Map<String, Object> map = new HashMap<>();
                map.put("partsName", "");
                map.put("partsNum", "");
                map.put("partsAmt", "");
                partsList.add(map);
                mAdapter.notifyDataSetChanged();
                countPrice();
                break;

            case R.id.toprice_sub:
                if (partsList.size() != 0) {
                    // Removes only the last row.
                    partsList.remove(partsList.size() - 1);
                    mAdapter.notifyDataSetChanged();
                    countPrice();
                }

                break;
            case R.id.toprice_confirm:
                // Joins each part's JSON with commas and cuts the trailing comma, giving for
                // example [{...},{...}]. With no parts it sends [].
                String plist = "[";
                if (partsList != null && !partsList.isEmpty()) {
                    for (Map<String, Object> m : partsList) {

                        plist += Utils.map2JsonString(m) + ",";
                    }
                    plist = plist.substring(0, plist.length() - 1);
                }
                plist += "]";
                Log.d(TAG, plist);


                String manHourPrice;
                // Reads the rate from whichever view holds it, as countPrice does, dropping the
                // money prefix from the label.
                if (et_manhourprice.isFocused()) {
                    manHourPrice = et_manhourprice.getText().toString();
                } else {
                    manHourPrice = tv_manhourprice.getText().toString();
                    manHourPrice = manHourPrice.substring(1, manHourPrice.length());
                }


                Log.d(TAG, et_manhour.getText().toString() + ":" + manHourPrice + ":" + tv_manhourdiscount.getTag().toString());
                // The discount sent is the fraction countPrice last stored in the tag, not the
                // label text.
                httpMgr.PriceInquiry(Global.entUser.get("entId"), serInquiryId, et_manhour.getText().toString(), manHourPrice, tv_manhourdiscount.getTag().toString(), plist);
                break;

            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Moves the rate or discount between its label and its EditText as focus enters or leaves,
        // then recomputes.
        switch (v.getId()) {
            case R.id.toprice_manhourprice_et:
                if (hasFocus) {
                    String price = tv_manhourprice.getText().toString();

                    // Strips the money prefix so only the number is edited.
                    et_manhourprice.setText(price.subSequence(1, price.length()));
                    tv_manhourprice.setText("");
                } else {

                    // The label is filled before the EditText is cleared. Clearing fires
                    // onTextChanged and countPrice, which now has no focus on the field and reads
                    // the label.
                    tv_manhourprice.setText(getString(R.string.item_money) + et_manhourprice.getText());
                    et_manhourprice.setText("");
                }
                break;
            case R.id.toprice_discount_et:
                if (hasFocus) {
                    String price = tv_manhourdiscount.getText().toString();

                    // Strips the discount suffix so only the number is edited.
                    et_manhourdiscount.setText(price.subSequence(0, price.length() - 1));
                    tv_manhourdiscount.setText("");
                } else {
                    String discount = et_manhourdiscount.getText().toString();
                    // Drops a trailing ".", so "8." is shown as 8. An empty discount is kept as it
                    // is, and countPrice then refuses it.
                    if (discount.length() > 0 && discount.indexOf(".") == discount.length() - 1) {
                        discount = discount.substring(0, discount.length() - 1);
                    }
                    tv_manhourdiscount.setText(discount + getString(R.string.discount));
                    et_manhourdiscount.setText("");
                }
                break;
            default:
                break;
        }
        countPrice();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shared by all three activity-level fields, but it trims only et_manhour, to one decimal
        // place. For example, "2.35" has three characters from the dot on, so it becomes "2.3".
        // The setText re-enters this method, which then finds nothing to trim. The cursor in
        // et_manhour is then moved to the end, whichever field changed.
        String manhour = et_manhour.getText().toString();
        if (manhour.lastIndexOf(".") >= 0) {
            if ((manhour.length() - manhour.lastIndexOf(".")) > 2) {
                manhour = manhour.substring(0, manhour.lastIndexOf(".") + 2);
                et_manhour.setText(manhour);
            }
        }
        et_manhour.setSelection(manhour.length());
        countPrice();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Consumes back and leaves with the slide animation; other keys, such as volume, go on to the
     * system unless the activity handles them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(R.anim.right2left_in, R.anim.right2left_out);
        }
        return keyCode == KeyEvent.KEYCODE_BACK || handled;
    }
}
