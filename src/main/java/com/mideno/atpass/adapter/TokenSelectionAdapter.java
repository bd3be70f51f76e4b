/*
 * Supplies one grid cell per token, showing the token's display name and a logo decoded from its
 * byte data, or a default icon when there is none. The adapter keeps its own array of tokens taken
 * from the TokensManager singleton and sorts it by display name. When the token list finishes
 * loading, execute() replaces that array. It then posts the change notification through a shared
 * Handler.
 */
package com.mideno.atpass.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideno.atpass.R;
import com.mideno.atpass.entity.Token;
import com.mideno.atpass.token.TokenListLoadedListener;
import com.mideno.atpass.token.TokensManager;

import java.util.Arrays;
import java.util.Comparator;

public class TokenSelectionAdapter extends BaseAdapter implements TokenListLoadedListener{
	/**
	 * A Handler built with no Looper argument binds to the thread that first loads this class, and
	 * execute() posts notifyDataSetChanged through it, so the refresh runs there and not on the
	 * caller's thread.
	 */
	private static Handler handler = new Handler();
	private Token[] tokenList;
	private Context context;
	private LayoutInflater inflater;

	public TokenSelectionAdapter(Context con) {
		super();
		context = con;
		// A null result leaves getCount() at 0; sorting is skipped for null or empty arrays.
		tokenList = TokensManager.getInstance().getTokenList();
		if (tokenList != null && tokenList.length > 0) {
			sortTokens();
		}
		inflater = LayoutInflater.from(con);
	}

	public int getCount() {
		return tokenList == null ? 0 : tokenList.length;
	}

	public Token getItem(int position) {
		// Position must lie within 0 to getCount()-1; the array access is the only bounds check.
		return tokenList[position];
	}

	public long getItemId(int position) {
		// The id is the position, so it changes whenever a re-sort moves a token.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		String token_title_value;
		token_title_value = getItem(position).getAppInfo().getDisplayName();
		View view = inflater.inflate(R.layout.grid_item, null);
		TextView token_title = (TextView) view.findViewById(R.id.grid_tokens_title);
		ImageView token_logo = (ImageView) view.findViewById(R.id.grid_token_logo);
		token_title.setText(token_title_value);

		// getAppInfo() is dereferenced without a check, so every listed token needs its
		// application info set. If the bytes cannot be decoded, BitmapFactory returns null and the
		// image view is left empty.
		byte[] logo_data = getItem(position).getAppInfo().getLogoData();
		if (logo_data != null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeByteArray(logo_data, 0, logo_data.length, opt);
			token_logo.setImageBitmap(bitmap);
		} else {
			token_logo.setImageResource(R.drawable.default_app_icon);
		}
		return view;
	}

	@Override
	public void execute() {
		tokenList = TokensManager.getInstance().getTokenList();
		if (tokenList != null && tokenList.length > 0) {
			sortTokens();
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	private void sortTokens(){
		// Sorts the array in place with String.compareTo, which is case-sensitive: "Zeta" sorts
		// before "alpha".
		Arrays.sort(tokenList, new Comparator<Token>(){
			@Override
			public int compare(Token lhs, Token rhs) {
				return lhs.getAppInfo().getDisplayName().compareTo(rhs.getAppInfo().getDisplayName());
			}});		
	}
}
