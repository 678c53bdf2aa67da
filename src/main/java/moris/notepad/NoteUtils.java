/*
 * Static helpers shared by the notepad screens: dp-to-pixel conversion, building highlighted
 * Spanned text from plain text, and reading a name or the full text from file or content URIs. The
 * rest are small wrappers for sharing, showing the keyboard, tinting images, copying to the
 * clipboard, requesting storage permission and showing toasts. The only shared field is the
 * storagePermissions list that requestStoragePermissions checks.
 */
package moris.notepad;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NoteUtils {

    /** READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE permissions */
    static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** DIP(Density-Independent Pixel) 값을 픽셀 값으로 변환한다 */
    static int dpToPx(Context context, int dp) {
        // The cast truncates toward zero. For example, 124 dp at density 1.5 gives 186 px.
        return ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** 줄바꿈을 반영하고 검색어 부분을 색깔로 돋보이게 한 Spanned 만들기 */
    @SuppressWarnings("deprecation")
    static Spanned toHighlightedHtml(String strSource, String strHighlight) {
        // Ampersands and angle brackets are escaped before parsing so subject text never becomes
        // markup. The query is escaped the same way and matched against the escaped text.
        String strTemp = strSource.replace("&", "&amp;");
        // Ampersands are escaped before the angle brackets, so the & in the &lt; and &gt; just
        // added is not escaped again.
        strTemp = strTemp.replace("<", "&lt;");
        strTemp = strTemp.replace(">", "&gt;");
        String lineSeparator = System.getProperty("line.separator");
        // Line separators become <br> only after escaping, so the tag itself is left intact.
        strTemp = strTemp.replace(lineSeparator, "<br>");
        // 검색어 부분은 글자색을 입힌다
        if (strHighlight != null) {
            if (strHighlight.length() > 0) {
                // A literal, case-sensitive match that replaces every occurrence. A null or empty
                // query leaves the text unhighlighted. Entities and <br> tags are matched whole
                // and kept, so the query never lands inside them.
                String query = strHighlight.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace(lineSeparator, "<br>");
                // The alternation tries the query first, then any entity or <br>, and finds
                // whichever starts earliest. A match that is not the query is skipped and copied
                // unchanged by the next appendReplacement or appendTail. Example: in "a&lt;b" with
                // query "lt", "&lt;" matches first as an entity, so the "lt" inside it is not
                // coloured.
                Matcher matcher = Pattern.compile(Pattern.quote(query) + "|&\\w+;|<br>").matcher(strTemp);
                StringBuffer buffer = new StringBuffer();
                while (matcher.find()) {
                    if (matcher.group().equals(query)) {
                        // quoteReplacement keeps any $ or \ in the query literal.
                        matcher.appendReplacement(buffer, Matcher.quoteReplacement("<font color=#C84078>" + query + "</font>"));
                    }
                }
                strTemp = matcher.appendTail(buffer).toString();
            }
        }
        // Spanned 형태로 뱉어낸다
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // From N onward FROM_HTML_MODE_LEGACY is used, while older releases use the deprecated
            // one-argument form.
            return (Html.fromHtml(strTemp, Html.FROM_HTML_MODE_LEGACY));
        }
        return (Html.fromHtml(strTemp));
    }

    /** 파일 URI에서 파일명 추출 */
    static String getFileName(Context context, Uri uri) {
        String fileName = "";
        String scheme = uri.getScheme();
        // Example: a file URI whose path ends in /dir/a.txt yields "a.txt".
        if (scheme.equalsIgnoreCase("file")) {
            fileName = uri.getLastPathSegment();
        } else if (scheme.equalsIgnoreCase("content")) {
            // For content URIs the display name comes from the first row. A missing column leaves
            // "", which triggers the path fallback below. Other schemes also leave "".
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int fileNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (fileNameIndex >= 0) {
                        fileName = cursor.getString(fileNameIndex);
                    }
                }
                cursor.close();
            }
        }

        // A null name becomes "". An empty one falls back to the text after the last '/' in the
        // URI path, or "" when there is no path.
        if (fileName == null) {
            fileName = "";
        } else if (fileName.length() == 0) {
            fileName = uri.getPath();
            if (fileName == null) {
                fileName = "";
            } else if (fileName.length() > 0) {
                int cut = fileName.lastIndexOf('/');
                if (cut != -1) {
                    fileName = fileName.substring(cut + 1);
                }
            }
        }

        return fileName;
    }

    /** 파일명에서 확장자를 떼고 '_'를 공백으로 바꾼다 */
    static String stripExtension(String str) {
        if (str != null && str.length() > 0) {
            // 확장자가 있으면 제거
            int pos = str.lastIndexOf(".");
            if (pos == -1) {
                pos = str.length();
            }
            str = str.substring(0, pos);
            // '_'를 공백으로 치환
            str = str.replace("_", " ");
            str = str.trim();
        }
        return str;
    }

    /** 지정된 텍스트 String을 제 3의 앱으로 연결한다 */
    static void shareText(Context context, int resource, String subject, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // The chooser starts only when some activity can handle ACTION_SEND. Otherwise nothing
        // happens.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(resource)));
        }
    }

    /** 키보드를 표시한다 */
    static void showKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Does nothing if the input method service is unavailable.
            manager.showSoftInput(view, 0);
        }
    }

    /** 이미지 칼라를 지정하기 */
    static void setTintedImage(Context context, ImageView view, int image_id, int color_id) {
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getResources().getDrawable(image_id, context.getTheme());
        } else {
            drawable = context.getResources().getDrawable(image_id);
        }
        if (drawable != null) {
            // SRC_ATOP paints the colour over the drawable's opaque pixels and keeps its shape.
            drawable.setColorFilter(ContextCompat.getColor(context, color_id), PorterDuff.Mode.SRC_ATOP);
            view.setImageDrawable(drawable);
        }
    }

    /** 텍스트를 클립보드에 복사한다 */
    static void copyToClipboard(Context context, String strText) {
        // Empty text only shows the failed toast. Non-empty text is copied in a Runnable posted to
        // a Handler on the calling thread's Looper, so the copy runs after the current work. The
        // success toast appears only when a clipboard service was found.
        if (strText.length() > 0) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String label = context.getResources().getString(R.string.copyLabel);
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(label, strText);
                        clipboard.setPrimaryClip(clip);
                        showToast(context, R.string.success);
                    }
                }
            };
            Handler handler = new Handler();
            handler.post(runnable);
        } else {
            NoteUtils.showToast(context, R.string.failed);
        }
    }

    /** 외부 저장소 접근을 위한 사용자의 허가 팝업창 열기 */
    static boolean requestStoragePermissions(Activity activity) {
        boolean bGranted = true;
        // Below M the method always returns true. From M onward it returns false whenever a
        // request dialog was started, and the outcome arrives later through the activity's
        // permission-result callback with request code 177.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String each_permission : storagePermissions) {
                int ret = ContextCompat.checkSelfPermission(activity, each_permission);
                if (ret != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(each_permission);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                String[] permissions = new String[listPermissionsNeeded.size()];
                permissions = listPermissionsNeeded.toArray(permissions);
                ActivityCompat.requestPermissions(activity, permissions, 177);
                bGranted = false;
            }
        }
        return bGranted;
    }

    /** 지정된 파일의 모든 텍스트를 하나의 String으로 만들기 */
    static String readTextFromUri(Context context, Uri uri) {
        BufferedReader reader = null;
        try {

            // Lines are joined with the system line separator, so every line, the last included,
            // ends with one. Returns null when no stream opens or an IOException occurs, including
            // file-not-found.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(System.getProperty("line.separator"));
            }
            reader.close();
            inputStream.close();
            return (stringBuilder.toString());
        } catch (IOException e) {
            // On IOException the reader is closed and no text is returned, as when no stream opens.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    /** 그냥 Toast 솟구치게 하기 */
    static void showToast(Context context, int resource) {
        // Shows a short toast with the given string resource.
        Toast.makeText(context, resource, Toast.LENGTH_SHORT).show();
    }
}
