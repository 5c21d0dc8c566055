/*
 * Adds comma-separated stock symbols to the bookmark passed as BOOKMARKID and reports how many
 * were accepted. A click on add normalizes the input, adds its symbol count to nSymbolsAdded and
 * starts an MppRSSStocks request. When that request finishes, its invalid symbols are stored and
 * an MppRSS sync is started. When any other call finishes, the result is shown: a toast and finish
 * if every symbol was found, otherwise an error and the rejected symbols put back in the input
 * with the count reduced. A help button opens a configured URL in a full-screen web view, or is
 * hidden when no URL is set.
 */
package com.calvetro.mpp.controller.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.GenericActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppRSSStocks;
import com.calvetro.mpp.server.MppServerBase;
import com.quamelix.NWFDailyNews.R;

public class AddSymbols extends BaseActivityController {

	/**
	 * A running total across clicks: it grows by every symbol submitted and shrinks by every
	 * symbol rejected, so the toast reports the accepted count. For example, submitting "IBM,XYZ"
	 * adds 2, and if XYZ is rejected the total drops back to 1.
	 */
	private int nSymbolsAdded=0;
	private String mBookmarkId="";
	/**
	 * A comma-separated list of the symbols the server did not find; an empty string means all
	 * were found.
	 */
	private String mInvalidSymbols="";
	
	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		
		mBookmarkId = getIntent().getStringExtra("BOOKMARKID");
		
		Button button = (Button) findViewById(R.id.stock_add);
		if (button != null)
		button.setOnClickListener(mOnClickAdd);
		
		String url = Configuration.getProperty("add_symbol_help_url");
		// With no help URL, the help button is hidden. The add button's weight is set to 0 so it
		// takes its natural width, with 50 pixels of padding on each side, instead of stretching.
		if (url.equals(""))
		{
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		    params.weight = 0.0f;
			button.setPadding(50, 0, 50, 0);
			button.setLayoutParams(params);

			button = (Button) findViewById(R.id.stock_help);
			button.setVisibility(View.GONE);
		}
		else
		{
			button = (Button) findViewById(R.id.stock_help);
			if (button != null)
				button.setOnClickListener(mOnClickHelp);
		}		
		
		ProgressBar progress = (ProgressBar)findViewById(R.id.stock_progress);
		if (progress != null)
			progress.setVisibility(View.GONE);		
	}
    View.OnClickListener mOnClickAdd = new View.OnClickListener()
    {
		@Override
		public void onClick(View arg0)
		{
			EditText symbols = (EditText) findViewById(R.id.stock_symbols);
			// Upper-cases the input, trims whitespace at the ends and removes every space. For
			// example, " ibm, msft " becomes "IBM,MSFT".
			String addsymbols = symbols.getText().toString().toUpperCase().trim().replace(" ", "");
			if (addsymbols.length()>0)
			{
				// The count comes from split. "IBM,,MSFT" yields 3 entries, counting the empty
				// one, while "IBM,MSFT," yields 2 because split drops trailing empty strings.
				String[] sym_array = addsymbols.split(",");
				nSymbolsAdded+=sym_array.length;
				MppRSSStocks ps = new MppRSSStocks(AddSymbols.this, mBookmarkId);
				// The whole normalized string is handed to a single request rather than one
				// request per symbol.
				ps.addStocksItem(addsymbols);
				new Thread(ps).start();
			}
		}
    };
    View.OnClickListener mOnClickHelp = new View.OnClickListener()
    {
		@Override
		public void onClick(View arg0)
		{
			String url = Configuration.getProperty("add_symbol_help_url");
			// Help opens in the full-screen GenericActivity with webview_activity, not in a
			// dialog.
			Intent  intent = new Intent(getContext(), GenericActivity.class);
			intent.putExtra("ACTIVITYCONTROLLER" , "com.calvetro.mpp.controller.activity.Web");	
			intent.putExtra("LAYOUT_ID" , R.layout.webview_activity);
			intent.putExtra("WebViewUrl",url);
			getActivity().startActivity(intent);		
		}    	
    };	
	@Override
	public void onStartProgress(MppServerBase ps)
	{
		// Called on the server's worker thread, so the view changes are posted to the UI thread.
		getActivity().runOnUiThread(mStartProgressTask);
	}
    // Thread Handling:
    private final Runnable mStartProgressTask = new Runnable()
    {
		public void run()
		{
			ProgressBar progress = (ProgressBar)findViewById(R.id.stock_progress);
			if ( progress != null )
				progress.setVisibility(View.VISIBLE);

			TextView message = (TextView)findViewById(R.id.stock_message);
			if (message != null)
			{
				message.setText(R.string.retrievingquotes);
				message.setTextColor(Color.WHITE);
			}					
		}    	
    };	
	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
		// The MppRSSStocks call keeps its invalid symbols and starts the sync; the outcome shows
		// when the sync ends, so the list that the screen returns to holds the new quotes.
		if (ps instanceof MppRSSStocks)
		{
			// Stored before the sync starts so that mFinishedProgressTask, which runs after the
			// sync, can read it.
			mInvalidSymbols = ((MppRSSStocks)ps).getInvalidStocks();			
			// Sync the Symbols Atom feed that was added
			MppRSS mb = new MppRSS(this, false);
			new Thread(mb).start(); 
		} 
		else
			getActivity().runOnUiThread(mFinishedProgressTask);
	}
    private final Runnable mFinishedProgressTask = new Runnable()
    {
		public void run()
		{
			// For example, with nSymbolsAdded at 2 and no invalid symbols, the toast formats 2
			// into the symbolsadded string and the screen closes.
			if (mInvalidSymbols.length()==0)
			{
				String message = String.format(getResources().getText(R.string.symbolsadded).toString(), nSymbolsAdded);
				Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
			else
			{
				ProgressBar progress = (ProgressBar)findViewById(R.id.stock_progress);
				if (progress != null)
					progress.setVisibility(View.GONE);
				
				TextView message = (TextView)findViewById(R.id.stock_message);
				if (message != null)
				{
					message.setText(R.string.symbolnotfound);
					message.setTextColor(Color.RED);
				}										
				
				EditText symbols = (EditText) findViewById(R.id.stock_symbols);
				// The rejected symbols replace the input so the user can correct them. Submitting
				// the field again adds their count back to nSymbolsAdded.
				symbols.setText(mInvalidSymbols);				
				
				String[] sym_array = mInvalidSymbols.split(",");
				// For example, after submitting "IBM,XYZ,ABC" (count 3) with "XYZ,ABC" rejected,
				// the count becomes 3 - 2 = 1.
				nSymbolsAdded-=sym_array.length;				
			}			
		}    	
    };	    
}
