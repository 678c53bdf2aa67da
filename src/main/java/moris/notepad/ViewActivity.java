package moris.notepad;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Shows a plain-text file received through a VIEW intent: the file name goes in the toolbar, its
 * directory in the info view and its text in the content view, with share and copy actions in a
 * context menu and a banner ad.
 */
public class ViewActivity extends AppCompatActivity {
	
	private TextView titleView  = null;
	private TextView subjectView = null;
	private TextView contentView = null;
	private TextView infoView = null;
	private RelativeLayout noteLayout = null;
	/**
	 * Set only when the intent's action is VIEW and its type is text/plain; while it stays null no
	 * file is read.
	 */
	private Uri fileUri = null;
	private AdView adView = null;
	/**
	 * title holds the name returned by NoteUtils.stripExtension and content holds the text that
	 * was read; the context menu actions read both.
	 */
	private String title   = "";
	private String content = "";
	
	/**
	 * On API 24 and up, the name and info come from the Uri's last path segment and raw path; on
	 * older versions they come from NoteUtils.getFileName and getDirectoryPath. A null or empty
	 * name keeps the previous title, and empty info keeps the default text.
	 */
	private void showUri(Uri file) {
		if (file != null) {
			String name = null;
			String info = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				name = fileUri.getLastPathSegment();
				info = fileUri.getPath();
			} else {
				name = NoteUtils.getFileName(this, file);
				info = getDirectoryPath(file);
			}
			// Title
			if (titleView != null) {
				if (name != null && name.length() > 0) {
					title = NoteUtils.stripExtension(name);
					titleView.setText(name);
				}
			}
			// Info
			if (infoView != null) {
				if (info != null && info.length() > 0) {
					infoView.setText(info);
				}
			}
			// Content
			content = NoteUtils.readTextFromUri(this, file);
			if (subjectView != null && title != null) {
				subjectView.setText(title);
			}
			if (contentView != null && content != null) {
				contentView.setText(content);
			}
		}
	}

	// Returns the directory part of the file's path, including the trailing slash
	private String getDirectoryPath(Uri file) {
		String scheme = file.getScheme();
		String path = "";
		// A file Uri gives its path directly. A content Uri is queried for the DATA column of its
		// first row, and the cursor is closed whether or not a row was found.
		if (scheme.equalsIgnoreCase("file")) {
			path = file.getPath();
		} else if (scheme.equalsIgnoreCase("content")) {
			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(file, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (index >= 0) {
						path = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		// If the query gave nothing, the Uri's own path is used instead. For example,
		// "/sdcard/docs/a.txt" becomes "/sdcard/docs/", and a path with no slash is returned
		// unchanged.
		if (path == null || path.length() == 0) {
			path = file.getPath();
			if (path == null) {
				return "";
			}
		}
		if (path.length() > 0) {
			int pos = path.lastIndexOf('/');
			if (pos != -1) {
				path = path.substring(0, pos+1);
			}
		}
		return path;
	}

	private void loadAd() {
		// The null check means only one request is made when onCreate is followed by onResume.
		// destroyAd sets the field back to null, so the next onResume loads a new ad.
		if (adView == null) {
			try {
				adView = findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				// Start loading the ad in the background.
				adView.loadAd(adRequest);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	private void destroyAd() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Clicking the title also leads here, so the context menu registration and the ad are
		// released on both exit paths.
		if (noteLayout != null) {
			unregisterForContextMenu(noteLayout);
		}
		destroyAd();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 33 and 34 match the items added in onCreateContextMenu. Empty content shows the
		// failed toast instead, and the item then falls through to the superclass.
		if (item != null && title != null && content != null) {
			if (content.length() > 0) {
				String strippedTitle   = title.trim();
				switch (item.getItemId()) {
				case 34:
					NoteUtils.copyToClipboard(this, content);
					return true;
				case 33:
					NoteUtils.shareText(this, R.string.share, strippedTitle, content);
					return true;
				default:
					break;
				}
			} else {
				NoteUtils.showToast(this, R.string.failed);
			}
		}
		return super.onContextItemSelected(item);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_view);
		loadAd();
		// Find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Set the toolbar to replace the action bar
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
        	ab.setDisplayShowTitleEnabled(false);
        }

        titleView = toolbar.findViewById(R.id.title);
        titleView.setTextColor(Color.WHITE);
        // Tapping the title closes the viewer in the same way as the back button.
        titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        titleView.setText(getString(R.string.untitled));
        
        subjectView = findViewById(R.id.subject);
        contentView = findViewById(R.id.content);
        
        infoView = findViewById(R.id.info);
        subjectView.setText("");
        contentView.setText("");
        infoView.setText(getString(R.string.undefined));
        
		RelativeLayout rel = findViewById(R.id.topLayout);
		if (rel != null) {
			rel.setBackgroundColor(ContextCompat.getColor(this, R.color.viewerHead));
		}
        
        // Get the plain text file passed with a VIEW intent.
        Intent intent = getIntent();
        if (intent != null) {
        	String action = intent.getAction();
        	String type = intent.getType();
        	// Both the action and the type must match exactly. A "text/html" intent, for example,
        	// leaves fileUri null and the title shows loadFileFail.
        	if (action != null && type != null && Intent.ACTION_VIEW.equals(action) && "text/plain".equals(type)) {
        		fileUri = intent.getData();
        	}
        	if (fileUri != null) {
		        // When the permissions are already granted, the file is shown at once. Otherwise
		        // showUri is called from onRequestPermissionsResult.
		        if (NoteUtils.requestStoragePermissions(this)) {
		        	showUri(fileUri);
        		}
        	} else {
        		titleView.setText(getString(R.string.loadFileFail));
        	}
        }
        
		noteLayout = findViewById(R.id.noteLayout);
		registerForContextMenu(noteLayout);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        String share = getString(R.string.share);
        String copy = getString(android.R.string.copy);
        // Both items are in group 10; order values 103 and 104 put share above copy.
        menu.add(10, 33, 103, share);
        menu.add(10, 34, 104, copy);
    }

	@Override
	public void onPause() {
		super.onPause();
		// The ad is destroyed on every pause and loaded again in onResume.
		destroyAd();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 177 is handled. An empty result finishes the activity. A denial of any
        // permission listed in NoteUtils.storagePermissions also finishes it, and other
        // permissions in the result are ignored.
        if (requestCode == 177) {
            if (grantResults.length > 0) {
                for(int i = 0; i < permissions.length; i++){
                    for(int j = 0; j < NoteUtils.storagePermissions.length; j++){
                        if(permissions[i].equals(NoteUtils.storagePermissions[j])){
                        	if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        		finish();
                        		return;
                        	}
                        }
                    }
                }
                // All matching permissions were granted, so the file saved in onCreate is now
                // loaded.
                showUri(fileUri);
            } else {
            	finish();
            }
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		loadAd();
	}
}
