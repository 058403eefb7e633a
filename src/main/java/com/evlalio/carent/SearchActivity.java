/*
 * Search screen that shows results in either a ServFragment or a PriceFragment, chosen by the
 * isSer extra. The first search creates the fragment with the keyword and places it in
 * search_content; later searches reuse it through its search method. Keywords are uppercased on
 * both paths.
 */
package com.evlalio.carent;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalio.fragment.PriceFragment;
import com.evlalio.fragment.ServFragment;
import com.evlalio.global.Global;
import com.evlalio.util.Log;

public class SearchActivity extends FragmentActivity implements View.OnClickListener{
	private final String TAG = getClass().getSimpleName();
	private ImageView btn_search;
	private EditText et_search;
	private boolean isSer = true;//true 询价 false 报价
	
	/**
	 * Created on the first search. Because isSer is fixed in onCreate, only one of the two is ever
	 * created.
	 */
	private ServFragment ser;
	private PriceFragment price;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_activity);
		
		btn_search = (ImageView)findViewById(R.id.search_top_search);
		et_search = (EditText)findViewById(R.id.search_top_edit);
		findViewById(R.id.search_top_back).setOnClickListener(this);
		btn_search.setOnClickListener(this);
		
		isSer = getIntent().getBooleanExtra("isSer", true);
		// The IME go action searches only when the box is not empty. Returning false lets the
		// default editor handling run as well.
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				Log.d(TAG,"actionId "+actionId);
				if(actionId==EditorInfo.IME_ACTION_GO){
					if(!et_search.getText().toString().equals("")){
						initFragment(isSer);
					}
				}
				
				return false;
			}
		});
	}

	private void initFragment(boolean isSer){
		if(isSer){
			// Creating the fragment passes the keyword to its constructor and returns. search
			// therefore runs only from the second query on.
			if(ser==null){
				FragmentManager fm = this.getSupportFragmentManager();

				FragmentTransaction ft = fm.beginTransaction();
				ser = new ServFragment(Global.entUser.get("entId"),"2",
						"", et_search.getText().toString().toUpperCase());
				ft.replace(R.id.search_content, ser);
				ft.commit();
				return;
			}
		}else{
			if(price==null){
				FragmentManager fm = this.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				price = new PriceFragment(Global.entUser.get("entId"),"2",
						 et_search.getText().toString().toUpperCase());
				ft.replace(R.id.search_content, price);
				ft.commit();
				return;
			}
		}
		
		search(isSer, et_search.getText().toString());
	}
	
	private void search(boolean isSer,String keyword){
		
		keyword = keyword.toUpperCase();
		if(isSer){
			ser.search(keyword);
		}else{
			price.search(keyword);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.search_top_back:
			finish();
			overridePendingTransition(R.anim.left2right_in,
					R.anim.left2right_out);
			break;

		case R.id.search_top_search:
			// Unlike the keyboard action, the button searches even when the box is empty.
			initFragment(isSer);
			
			break;

		default:
			break;
		}

	}

}
