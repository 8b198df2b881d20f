package com.seldevan.hls.playersimulator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Entry screen that takes a playlist URL, typed in or passed by the launching intent, and hands it
 * to HlsClientActivity.
 */
public class EnterHlsPlaylistActivity extends Activity implements MessageDialogListener {

	private void openPlayer(Uri uri)
	{
		Intent intent = new Intent(this, HlsClientActivity.class);
		intent.setData(uri);
		startActivity(intent);
	}
	
	/**
	 * Dismissing the empty-URL dialog keeps this screen open for another try.
	 */
	@Override
	public void onMessageDialogDismiss(MessageDialogFragment dialog) {
		// NTD
	}
	
	public void goPressed(View view)
	{
		EditText urlText = (EditText) findViewById(R.id.editText);
		String urlString = urlText.getText().toString();
		// Whitespace-only input counts as empty. Otherwise the text is parsed as typed, without
		// trimming.
		if (urlString.trim().length() == 0)
		{
			MessageDialogFragment dialog = new MessageDialogFragment();
			dialog.setTitleAndMessageRes(R.string.error_dialog_title, R.string.url_empty);
			dialog.show(getFragmentManager(), "dismissDialogTag");
		}
		else
		{
			Uri uri = Uri.parse(urlString);
			openPlayer(uri);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_hls_playlist);
		Intent intent = this.getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// A launch that carries a data URI goes straight to the player, once: a recreated
			// screen does not open it again. This screen is not finished, so it stays beneath it.
			Uri uri = intent.getData();
			if (uri != null)
			{
				openPlayer(uri);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_enter_hls_playlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.action_about) {
			try
			{
				// getPackageInfo can throw NameNotFoundException. Any failure shows a short toast
				// instead of the dialog, and the item still counts as handled.
				PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				MessageDialogFragment dialog = new MessageDialogFragment();
				dialog.setTitleAndMessageText(R.string.about_title, this.getString(R.string.version) + info.versionName);
				dialog.show(this.getFragmentManager(), "dismissDialogTag");
			}
			catch (Exception ex)
			{
				Toast toast = Toast.makeText(this, R.string.ooops, Toast.LENGTH_SHORT);
				toast.show();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void visitSeldeVan(View view) {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		i.setData(Uri.parse("http://www.vendor.example"));
		this.startActivity(i);
	}
}
