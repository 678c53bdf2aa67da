package moris.notepad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class NoteReadFragment extends Fragment {

    private ArrayList<CheckBox> checkBoxes;
    private RelativeLayout rootLayout;
    private TextView subjectView;
    private TextView contentView;
    private TextView infoView;

    long noteId = 0;
    int kind = 0;
    String subject = "";
    String content = "";
    String todo = "";
    String query = "";

    /**
     * These argument keys must match the ones read back in onCreate and written in
     * onSaveInstanceState.
     */
    public static NoteReadFragment newInstance(long id, int kind, String subject, String content, String todo, String query) {
        NoteReadFragment objFragment = new NoteReadFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("num", id);
        bundle.putInt("kind", kind);
        bundle.putString("subject", subject);
        bundle.putString("content", content);
        bundle.putString("todo", todo);
        bundle.putString("query", query);
        objFragment.setArguments(bundle);
        return objFragment;
    }

    private boolean isContentHidden() {
        // Any visibility other than VISIBLE counts as hidden. showTodoList uses GONE.
        return (contentView != null && contentView.getVisibility() != View.VISIBLE);
    }

    private int getGravityMode() {
        int mode = 0;
        if (contentView != null) {
            if (contentView.getGravity() == (Gravity.CENTER_HORIZONTAL | Gravity.TOP)) {
                mode = 1;
            } else if (contentView.getGravity() == (Gravity.END | Gravity.TOP)) {
                mode = 2;
            }
        }
        return mode;
    }

    /** '글자수, 줄수'를 리턴한다 */
    private String describeCounts(String nonnull_text) {
        // Example: "ab" + separator + "cd" with a one-character separator gives "5, 2", and empty
        // text gives "0". split drops trailing empty strings, so a trailing separator adds no
        // line.
        String info_text = "0";
        if (nonnull_text.length() > 0) {
            info_text = nonnull_text.length() + ", ";
            String lineSeparator = System.getProperty("line.separator");
            String[] lines = nonnull_text.split(lineSeparator);
            info_text += Integer.toString(lines.length);
        }
        return info_text;
    }

    private boolean buildTodoCheckBoxes(String str) {
        if (rootLayout == null) {
            return (false);
        }
        RelativeLayout noteLayout = rootLayout.findViewById(R.id.noteLayout);
        if (noteLayout == null) {
            return (false);
        }
        // Once the note layout is found, the old boxes are removed before the input is checked, so
        // every later false return leaves no checklist on screen.
        if (checkBoxes == null) {
            checkBoxes = new ArrayList<>();
        } else {
            // 아래 체크박스를 모두 화면에서 제거하고 비운다
            for (CheckBox checkBox : checkBoxes) {
                noteLayout.removeView(checkBox);
            }
            checkBoxes.clear();
        }
        if (str == null) {
            return (false);
        }
        if (str.length() == 0) {
            return (false);
        }
        String lineSeparator = System.getProperty("line.separator");
        // Each non-empty line becomes one checklist label and empty lines are skipped. Content of
        // only blank lines returns false.
        String[] lines = str.split(lineSeparator);
        if (lines.length == 0) {
            return (false);
        }
        // 유효한 할일 항목만 추린다
        ArrayList<String> valids = new ArrayList<>();
        for (String line : lines) {
            if (line.length() > 0) {
                // 유효한 항목 하나 확보!
                valids.add(line);
            }
        }
        // 이제 유효한 라벨 개수를 센다
        int label_count = valids.size();
        if (label_count == 0) {
            return (false);
        }
        // 할일 항목 수는 todoMax를 넘지 않게 한다
        final int max_item = getResources().getInteger(R.integer.todoMax);
        if (label_count > max_item) {
            label_count = max_item;
        }
        // 이제 할일 항목 label_count 갯수만큼 제작
        Resources rst = getResources();
        Context context = getContext();
        if (context == null) {
            return (false);
        }
        for (int i = 0; i < label_count; i++) {
            // 체크리스트를 만들어 화면에 배치
            CheckBox checkBox = new CheckBox(context);
            checkBox.setChecked(false);
            // Ids start at 1 so that each box can be placed BELOW the one before it. Example: the
            // third box (i = 2) gets id 3 and the rule BELOW 2.
            checkBox.setId(i + 1);
            checkBox.setText(valids.get(i));
            checkBox.setTextSize(18); // SP
            if (contentView != null) {
                // Each box matches the content's line height when the content view exists.
                checkBox.setHeight(contentView.getLineHeight());
            }
            checkBox.setSingleLine(false);
            checkBox.setPadding(4, 8, 4, 8);
            // API 피라미드 아래에서 돌아가게 하려면 이렇게 만들어야 함
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkBox.setTextColor(rst.getColorStateList(R.color.check_box, context.getTheme()));
                checkBox.setBackground(rst.getDrawable(R.drawable.check_box, context.getTheme()));
                checkBox.setButtonDrawable(rst.getDrawable(android.R.color.transparent, context.getTheme()));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                checkBox.setTextColor(rst.getColorStateList(R.color.check_box));
                checkBox.setBackground(rst.getDrawable(R.drawable.check_box));
                checkBox.setButtonDrawable(rst.getDrawable(android.R.color.transparent));
            }
            // 앞 체크박스 아래에 배치
            RelativeLayout.LayoutParams objParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            if (i > 0) {
                objParams.addRule(RelativeLayout.BELOW, i);
            }
            // The margin is converted from dp so spacing is the same across screen densities.
            objParams.bottomMargin = NoteUtils.dpToPx(context, 6);
            checkBox.setLayoutParams(objParams);
            noteLayout.addView(checkBox);
            checkBoxes.add(checkBox);
        }
        // 정상처리 기본값
        return (true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.layout_read, container, false);
        // 컨트롤 찾기
        subjectView = rootLayout.findViewById(R.id.subject);
        contentView = rootLayout.findViewById(R.id.content);
        // SafeLinkMovement lets links in the content be followed and shows a toast instead of
        // throwing when no app can open them.
        contentView.setMovementMethod(new SafeLinkMovement()); // 링크 있으면 타봄
        infoView = rootLayout.findViewById(R.id.info);
        // long-press 동작을 막는다
        contentView.setFocusable(false);
        // Both long-press listeners return false, which leaves the long press unconsumed.
        contentView.setClickable(false);
        contentView.setLongClickable(false);
        contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return (false);
            }
        });
        // ScrollView
        ScrollView scroller = rootLayout.findViewById(R.id.scroller);
        scroller.setFocusable(false);
        scroller.setClickable(false);
        scroller.setLongClickable(false);
        scroller.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return (false);
            }
        });
        // 컨트롤 설정
        RelativeLayout topLayout = rootLayout.findViewById(R.id.topLayout);
        Context context = getContext();
        if (topLayout != null && context != null) {
            // kind comes from onCreate. A negative kind gets the notice header colour, matching
            // the row colouring in NoteAdapter.
            if (kind < 0) {
                topLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.noticeHead));
            } else {
                topLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.normalHead));
            }
        }
        // A fresh list means the bindNote call below starts with no boxes to remove from an
        // earlier view hierarchy.
        checkBoxes = new ArrayList<>();
        // bindNote : subject와 content를 연결한다
        bindNote(subject, content, false);
        return (rootLayout);
    }

    /**
     * bindNote
     * subject와 content를 연결한다
     * content가 비어있으면 체크박스 할일 항목은 새롭게 표시되지 않음
     *
     * @param subject           제목
     * @param content           내용
     * @param discardSavedChecks true면 저장된 체크 상태를 복원하지 않고 현재 상태를 저장한다
     */
    void bindNote(String subject, String content, boolean discardSavedChecks) {
        // The strings are stored first because describeCounts and saveState read this.content.
        this.subject = subject;
        this.content = content;
        // 제목 연결
        if (subjectView != null) {
            subjectView.setText(NoteUtils.toHighlightedHtml(this.subject, query));
        }
        // 내용 연결
        if (contentView != null) {
            contentView.setText(NoteUtils.toHighlightedHtml(this.content, query));
        }
        // 글자수와 줄수 표시
        if (infoView != null) {
            infoView.setText(describeCounts(this.content));
        }
        // 할일 checkbox
        boolean valid_todo = buildTodoCheckBoxes(content);
        if (!valid_todo) {
            this.todo = "0,0,";
            showContent();
            resetGravity();
            // 일단 최신 상태로 유지하는 거야 해롭지는 않음
            saveState();
            // 이게 끝이다
        } else {
            for (int i = 0; i < checkBoxes.size(); i++) {
                CheckBox checkBox = checkBoxes.get(i);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveState();
                    }
                });
            }
            // With discardSavedChecks true, stored ticks are ignored and saveState records the
            // fresh, all-unticked boxes. That state then drives the visibility and gravity steps
            // below.
            if (!discardSavedChecks) {
                // this.todo를 읽고 상태를 설정해야 한다
                String[] numbers = this.todo.split(",");
                for (int i = 0; i < checkBoxes.size(); i++) {
                    if (numbers.length > (i + 2)) {
                        if (numbers[i + 2].equals("1")) {
                            CheckBox checkBox = checkBoxes.get(i);
                            checkBox.setChecked(true);
                        }
                    }
                }
            } else {
                // 현재 내용을 지금 막 새롭게 만들었으므로 그거에 맞게 현재 상태를 저장한다
                saveState();
            }
            // 컨트롤러
            if (this.todo.length() > 0) {
                String[] numbers = this.todo.split(",");
                // A field 0 of "1" shows the checklist instead of the text. Any other value shows
                // the text.
                if (numbers[0].equals("1")) {
                    // 체크박스가 보이게 설정해야 함
                    showTodoList();
                } else {
                    // 텍스트박스가 보이게 설정해야 함
                    showContent();
                }
            }
            // 디스플레이 위치
            if (this.todo.length() > 2) {
                String[] numbers = this.todo.split(",");
                if (numbers[1].equals("1")) {
                    setGravityTopCenter();
                } else if (numbers[1].equals("2")) {
                    setGravityTopEnd();
                } else {
                    resetGravity();
                }
            }
            // 일단 최신 상태로 유지하는 거야 해롭지는 않음
            saveState();
        }
    }

    /**
     * getTodoShown
     * 출력할 수 있는 체크리스트 형태의 할일목록을 보여주고 있었는지 여부를 알려준다
     *
     * @return 보여줬다면 1
     */
    int getTodoShown() {
        int shown = 0;
        if (this.todo != null && this.todo.length() > 2) {
            String[] numbers = this.todo.split(",");
            if (numbers[0].equals("1")) shown = 1;
        }
        return shown;
    }

    /**
     * getSavedGravityFlag
     * 프래그먼트에 표시할 텍스트의 배치 상태 반환하기
     *
     * @return 0~2 디폴트값은 0(undefined)
     */
    int getSavedGravityFlag() {
        int flag = 0;
        if (this.todo != null && this.todo.length() > 2) {
            String[] numbers = this.todo.split(",");
            if (!numbers[1].equals("0")) {
                if (numbers[1].equals("1")) {
                    flag = 1;
                } else if (numbers[1].equals("2")) {
                    flag = 2;
                }
            }
        }
        return flag;
    }

    /** saveState. 현재 상태를 this.todo에 반영하기 */
    void saveState() {
        int checked = 0;
        int max = 0;
        boolean hidden = isContentHidden();
        StringBuilder sb = new StringBuilder();
        sb.append(hidden ? "1," : "0,");
        int gravity = getGravityMode();
        if (gravity == 1) {
            sb.append("1,");
        } else if (gravity == 2) {
            sb.append("2,");
        } else {
            sb.append("0,");
        }
        if (checkBoxes != null) {
            if (checkBoxes.size() > 0) {
                for (max = 0; max < checkBoxes.size(); max++) {
                    CheckBox checkBox = checkBoxes.get(max);
                    if (checkBox.isChecked()) {
                        sb.append("1,");
                        checked++;
                    } else {
                        sb.append("0,");
                    }
                }
                // Ends as the number of boxes, and stays 0 when there are none.
                max = checkBoxes.size();
            }
        }
        this.todo = sb.toString();
        // 글자 대신 할일 리스트를 보고 있을 때는 할일 상태 체크를 표시한다
        if (infoView != null) {
            // While the checklist is showing, the info line reads "ticked/total", for example
            // "1/3". Otherwise it shows the character and line counts.
            if (hidden) {
                sb = new StringBuilder();
                sb.append(checked);
                sb.append("/");
                sb.append(max);
                infoView.setText(sb.toString());
            } else {
                infoView.setText(describeCounts(this.content));
            }
        }
    }

    /** resetGravity. 디스플레이 위치를 기본 상태로 돌린다 */
    void resetGravity() {
        if (contentView != null) {
            contentView.setGravity(Gravity.START | Gravity.TOP);
        }
    }

    /** setGravityTopCenter. 이렇게 하면 반드시 TextView는 표시모드임 */
    boolean setGravityTopCenter() {
        // Returns false and leaves the gravity unchanged when the content text is empty.
        if (contentView != null) {
            if (contentView.getText().length() > 0) {
                contentView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                return true;
            }
        }
        return (false);
    }

    /** setGravityTopEnd. 이렇게 하면 반드시 TextView는 표시모드임 */
    boolean setGravityTopEnd() {
        if (contentView != null) {
            if (contentView.getText().length() > 0) {
                contentView.setGravity(Gravity.END | Gravity.TOP);
                return true;
            }
        }
        return false;
    }

    /** showTodoList. 리스트박스를 보여주고 글을 숨긴다 */
    boolean showTodoList() {
        // Returns false when there are no boxes, so the text stays visible.
        if (contentView != null && checkBoxes != null) {
            if (checkBoxes.size() > 0) {
                for (CheckBox current : checkBoxes) {
                    current.setVisibility(View.VISIBLE);
                }
                contentView.setVisibility(View.GONE);
                return true;
            }
        }
        return false;
    }

    /** showContent. 글박스를 보여주고 리스트를 숨긴다 */
    void showContent() {
        if (contentView != null && checkBoxes != null) {
            // With no boxes only the text view is shown again.
            if (checkBoxes.size() > 0) {
                // 할일 체크리스트는 안 보여도 정상이다
                for (CheckBox current : checkBoxes) {
                    current.setVisibility(View.GONE);
                }
            }
            // The text view is made visible even when there are no boxes.
            contentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read first and saved state then overrides them. Both use the keys written
        // by newInstance and onSaveInstanceState.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.noteId = bundle.getLong("num");
            this.kind = bundle.getInt("kind");
            this.subject = bundle.getString("subject");
            this.content = bundle.getString("content");
            this.todo = bundle.getString("todo");
            this.query = bundle.getString("query");
        }
        if (savedInstanceState != null) {
            this.noteId = savedInstanceState.getLong("num");
            this.kind = savedInstanceState.getInt("kind");
            this.subject = savedInstanceState.getString("subject");
            this.content = savedInstanceState.getString("content");
            this.todo = savedInstanceState.getString("todo");
            this.query = savedInstanceState.getString("query");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("num", this.noteId);
        outState.putInt("kind", this.kind);
        outState.putString("subject", this.subject);
        outState.putString("content", this.content);
        outState.putString("todo", this.todo);
        outState.putString("query", this.query);
    }

    /** 링크를 열 앱이 없으면 예외 대신 Toast를 띄우는 LinkMovementMethod */
    private class SafeLinkMovement extends LinkMovementMethod {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // result stays true when the handler throws, so the touch counts as handled after the
            // toast.
            boolean result = true;
            try {
                result = super.onTouchEvent(widget, buffer, event);
            } catch (ActivityNotFoundException ex) {
                Context context = getContext();
                Toast.makeText(context, R.string.CouldNotLoadLink, Toast.LENGTH_LONG).show();
            }
            return result;
        }
    }
}
