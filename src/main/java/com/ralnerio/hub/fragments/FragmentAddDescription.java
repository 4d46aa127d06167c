/*
 * Shows a rich-text editor where the user writes a project description and keeps it in step with
 * ActivityAddProject and the database. Each edit copies the editor's HTML into the static
 * ActivityAddProject.htmlData, strips a fixed set of tags, counts the remaining words and updates
 * a label with how many more are needed to reach 150. Outside edit mode, each edit is also saved
 * through DatabaseHelper under the key "New". setData runs the same count-and-save path in
 * reverse, loading the shared HTML into the editor, and works only once onViewCreated has set up
 * the views. Toolbar icons send formatting commands to the editor and tint themselves to show
 * which ones the user has switched on.
 */
package com.ralnerio.hub.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnerio.hub.ActivityAddProject;
import com.ralnerio.hub.R;
import com.ralnerio.hub.data.DatabaseHelper;

import jp.wasabeef.richeditor.RichEditor;

public class FragmentAddDescription extends Fragment {

    /**
     * Created in init, so it stays null until onViewCreated runs; setData checks for this.
     */
    private RichEditor richEditor;
    /**
     * Each toggle flag records only the clicks on its own toolbar icon and decides whether the
     * icon is tinted; nothing reads the editor's real formatting back into these flags.
     */
    private boolean isBold = false;
    private boolean isItalic = false;
    private boolean isUnderline = false;
    private boolean isStriked = false;
    private boolean isBulleted = false;
    private boolean isNumbered = false;
    private TextView tvCount;
    /**
     * Shown and hidden together with tvCount, so the divider appears only while the word-count
     * warning does.
     */
    private View separator;
    /**
     * Opened in onViewCreated, so it is null before the view exists; both save paths reach it only
     * after init has run.
     */
    private DatabaseHelper db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_add_description, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The helper is built before init because the text-change listener set there writes
        // through it on every edit.
        db = new DatabaseHelper(getContext());
        init(view);
    }

    private void init(View view) {
        richEditor = view.findViewById(R.id.richEditor);
        // Font size and colour are fixed in code, not taken from the layout.
        richEditor.setEditorFontSize(20);
        richEditor.setEditorFontColor(getResources().getColor(R.color.colorBlack));
        richEditor.setPlaceholder("Write full description of the project");
        tvCount = view.findViewById(R.id.tvCount);
        separator = view.findViewById(R.id.view4);

        ImageView ivBold = view.findViewById(R.id.ivBold);
        ImageView ivItalic = view.findViewById(R.id.ivItalic);
        ImageView ivUnderline = view.findViewById(R.id.ivUnderline);
        ImageView ivStrikeThrough = view.findViewById(R.id.ivStrikeThrough);
        ImageView ivAlignLeft = view.findViewById(R.id.ivAlignLeft);
        ImageView ivAlignCenter = view.findViewById(R.id.ivAlignCenter);
        ImageView ivAlignRight = view.findViewById(R.id.ivAlignRight);
        ImageView ivBullets = view.findViewById(R.id.ivBullets);
        ImageView ivNumberList = view.findViewById(R.id.ivNumberList);

        richEditor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String html) {
                // Writing to the static field lets ActivityAddProject and setData read the latest
                // HTML without asking this fragment.
                ActivityAddProject.htmlData = html;
                // Strip formatting markup before counting words
                String cleanedText = ActivityAddProject.htmlData.replace("&nbsp;", "").replace("<br>", "").replace("<h3>", "").replace("</h3>", "").replace("<b>", "").replace("</b>", "").replace("<i>", "").replace("</i>", "").replace("<u>", "").replace("</u>", "").replace("<sub>", "").replace("</sub>", "").replace("<sup>", "").replace("</sup>", "").replace("<strike>", "").replace("</strike>", "").replace("<b>", "").replace("</b>", "");
                // An empty result (no words at all) shows a fixed message instead of the formatted
                // remaining count.
                if (getWordCount(cleanedText) == 0) {
                    tvCount.setVisibility(View.VISIBLE);
                    separator.setVisibility(View.VISIBLE);
                    tvCount.setText("Minimum words required: 150");
                } else if (getWordCount(cleanedText) < 150) {
                    tvCount.setVisibility(View.VISIBLE);
                    separator.setVisibility(View.VISIBLE);
                    tvCount.setText(getString(R.string.char_count_2, (150 - getWordCount(cleanedText))));
                } else {
                    tvCount.setVisibility(View.GONE);
                    separator.setVisibility(View.GONE);
                    tvCount.setText(getString(R.string.char_count_2, (0)));
                }

                // In edit mode the HTML is only kept in the static field, and no database write
                // happens here.
                if (!ActivityAddProject.isEditActivity) {
                    db.updateDescription("New", html);
                }
            }
        });

        view.findViewById(R.id.ivUndo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                richEditor.undo();
            }
        });

        view.findViewById(R.id.ivRedo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                richEditor.redo();
            }
        });

        view.findViewById(R.id.ivHeading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Level 3 is used so the result matches the <h3> tags that the word-count cleanup
                // removes.
                richEditor.setHeading(3);
            }
        });

        ivBold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and tint are flipped before the command is sent; setBold itself toggles
                // in the editor, so the same call both starts and ends bold.
                if (isBold) {
                    isBold = false;
                    ivBold.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                } else {
                    isBold = true;
                    ivBold.setBackgroundColor(getResources().getColor(R.color.colorTabUnselected));
                }
                // Called on every click, whichever way the flag went.
                richEditor.setBold();
            }
        });

        ivItalic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isItalic) {
                    isItalic = false;
                    ivItalic.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                } else {
                    isItalic = true;
                    ivItalic.setBackgroundColor(getResources().getColor(R.color.colorTabUnselected));
                }
                richEditor.setItalic();
            }
        });

        ivUnderline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUnderline) {
                    isUnderline = false;
                    ivUnderline.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                } else {
                    isUnderline = true;
                    ivUnderline.setBackgroundColor(getResources().getColor(R.color.colorTabUnselected));
                }
                richEditor.setUnderline();
            }
        });

        ivStrikeThrough.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStriked) {
                    isStriked = false;
                    ivStrikeThrough.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                } else {
                    isStriked = true;
                    ivStrikeThrough.setBackgroundColor(getResources().getColor(R.color.colorTabUnselected));
                }
                // Same toggle pattern as bold: flip the flag and tint, then send the editor's own
                // toggle command.
                richEditor.setStrikeThrough();
            }
        });

        ivAlignLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three alignment icons act as a radio group: the clicked one is tinted and
                // the other two are cleared, with no flag kept.
                ivAlignLeft.setBackgroundColor(getResources().getColor(R.color.colorTabUnselected));
                ivAlignCenter.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                ivAlignRight.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                richEditor.setAlignLeft();
            }
        });

        ivAlignCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivAlignCenter.setBackgroundColor(getResources().getColor(R.color.colorTabUnselected));
                ivAlignLeft.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                ivAlignRight.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                richEditor.setAlignCenter();
            }
        });

        ivAlignRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivAlignRight.setBackgroundColor(getResources().getColor(R.color.colorTabUnselected));
                ivAlignCenter.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                ivAlignLeft.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                richEditor.setAlignRight();
            }
        });

        ivBullets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBulleted) {
                    isBulleted = false;
                    ivBullets.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                } else {
                    isBulleted = true;
                    ivBullets.setBackgroundColor(getResources().getColor(R.color.colorTabUnselected));
                }
                // Bullets and numbering each keep their own flag, so both icons can be tinted at
                // the same time.
                richEditor.setBullets();
            }
        });

        ivNumberList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNumbered) {
                    isNumbered = false;
                    ivNumberList.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                } else {
                    isNumbered = true;
                    ivNumberList.setBackgroundColor(getResources().getColor(R.color.colorTabUnselected));
                }
                richEditor.setNumbers();
            }
        });
    }

    /**
     * Loads the shared HTML into the editor from outside the fragment; it does nothing until the
     * view exists or while htmlData is null.
     */
    public void setData() {
        if (richEditor != null && ActivityAddProject.htmlData != null) {
            richEditor.setHtml(ActivityAddProject.htmlData);
            // Uses the same tag list and thresholds as the text-change listener, so the label
            // looks the same whether the text was typed or loaded.
            String cleanedText = ActivityAddProject.htmlData.replace("&nbsp;", "").replace("<br>", "").replace("<h3>", "").replace("</h3>", "").replace("<b>", "").replace("</b>", "").replace("<i>", "").replace("</i>", "").replace("<u>", "").replace("</u>", "").replace("<sub>", "").replace("</sub>", "").replace("<sup>", "").replace("</sup>", "").replace("<strike>", "").replace("</strike>", "").replace("<b>", "").replace("</b>", "");
            if (getWordCount(cleanedText) == 0) {
                tvCount.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
                tvCount.setText("Minimum words required: 150");
            } else if (getWordCount(cleanedText) < 150) {
                tvCount.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
                tvCount.setText(getString(R.string.char_count_2, (150 - getWordCount(cleanedText))));
            } else {
                tvCount.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
                tvCount.setText(getString(R.string.char_count_2, (0)));
            }

            if (!ActivityAddProject.isEditActivity) {
                // A load outside edit mode is also written to the "New" record, just as a typed
                // edit is.
                db.updateDescription("New", ActivityAddProject.htmlData);
            }


        }
    }

    /**
     * Counts runs of text separated by whitespace; null or empty input returns 0 before split
     * runs, so for example "one two  three" gives 3.
     */
    public int getWordCount(String content) {
        if (content == null || content.isEmpty()) {
            return 0;
        }
        String[] words = content.split("\\s+");
        return words.length;
    }
}
