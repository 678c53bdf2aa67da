/*
 * Shows the main note list of the notepad, filtered by the kind chosen in a toolbar spinner and by
 * an optional search query, and split into pages of NotepadDatabase.PAGE_LIMIT rows. The fields
 * listKind, listQuery and listPage hold the current view; refreshNotes counts the matching rows,
 * keeps the page in range, loads one page into NoteAdapter and updates the pager bar. reloadKinds
 * rebuilds the spinner and runs before refreshNotes wherever both are called, because refreshNotes
 * reads kind aliases from kindAdapter. The list switches between single choice, where a tap opens
 * a note and a long tap opens an item menu, and multiple choice, where taps toggle check boxes and
 * the FAB offers delete or exchange. Child activities report back through request codes 1, 2 and
 * 3, and each result triggers a reload.
 */
package moris.notepad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

	// activity states
	private String listQuery = "";					// load notes matched
	/**
	 * Index into kindAdapter, saved to preferences on exit; reloadKinds resets it to 0 when it
	 * points past the loaded kinds.
	 */
	private int listKind = 0;						// load notes in kind
	/**
	 * Zero-based page index; refreshNotes turns it into a row offset of listPage * PAGE_LIMIT.
	 */
	private long listPage = 0;						// load notes from page
	/**
	 * Recomputed on every refreshNotes call and 0 when no note matches, so it is not saved with
	 * the instance state.
	 */
	private long pageCount = 0;						// count of pages

	// database object
	private NotepadDatabase noteStore;

	// views
	private FloatingActionButton fab;
	private Spinner kindSpinner;
	private TextView infoText;
	private ImageView homeButton, prevButton, nextButton, lastButton;
	private ListView listView;

    // adapters
    private SpinnerItemAdapter kindAdapter;
	private NoteAdapter noteAdapter;

	/**
	 * Asks for confirmation of a single delete in the shared dialog_view layout, whose input
	 * TextView holds the prompt; Cancel leaves everything unchanged.
	 */
	private void confirmDeleteNote(final long id) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		final View view = View.inflate(MainActivity.this, R.layout.dialog_view, null);
		final TextView input = view.findViewById(R.id.input);
		input.setText(getString(R.string.deleteItem));
		builder.setView(view);

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Kinds are reloaded before the notes so the spinner counts drop and
					// refreshNotes resolves aliases against the updated adapter; passing true
					// keeps the current scroll position.
					NotepadDatabase.deleteNote(noteStore.writableDb(), id);
					// refresh categories
					reloadKinds();
					// refresh notes
					refreshNotes(true);
				}
			});

		builder.show();

	}

	/**
	 * Batch version of confirmDeleteNote; nothing is shown while the activity is finishing or when
	 * the id list is empty, and the prompt is formatted with the number of ids.
	 */
	private void confirmDeleteNotes(final ArrayList<Long> ids) {

		if(!isFinishing()) {
			if(ids.size() != 0) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				final View view = View.inflate(MainActivity.this, R.layout.dialog_view, null);
				final TextView input = view.findViewById(R.id.input);
				input.setText(getString(R.string.deleteItems, ids.size()));
				builder.setView(view);

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							NotepadDatabase.deleteNotes(noteStore.writableDb(), ids);
							// refresh categories
							reloadKinds();
							// refresh notes
							refreshNotes(true);
						}
					});

				builder.show();
			}
		}
	}

    /**
     * In single choice mode, opens PageActivity with request code 2 and passes the whole current
     * page of notes plus the tapped index within that page. The label passed as kindAlias is the
     * search query while searching, otherwise the alias of the current kind, otherwise empty. In
     * multiple choice mode the tap toggles the check state instead.
     */
    private void handleItemClick(View parentView, int index) {

		if(listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
			final String fromKind;
			if(listQuery.length() > 0) {
				fromKind = listQuery;
			} else if(kindAdapter.getCount() > 0) {
				// listKind is in range here because reloadKinds resets it to 0 when it exceeds the
				// kind count.
				Kind kind = kindAdapter.getItem(listKind);
				if(kind != null) {
					fromKind = kind.alias;
				} else {
					fromKind = "";
				}
			} else {
				fromKind = "";
			}
			final Intent intentPage = new Intent(this, PageActivity.class);
			intentPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentPage.putExtra("pos", (long) index);
			intentPage.putExtra("kindAlias", fromKind);
			intentPage.putExtra("listQuery", listQuery);
			intentPage.putParcelableArrayListExtra("items", noteAdapter.notes);
			try {
				// view note
				startActivityForResult(intentPage, 2);
			} catch (android.content.ActivityNotFoundException ex) {
                ex.printStackTrace();
			}
		} else {
			final CheckBox checkView = parentView.findViewById(R.id.check);
			// The note model is updated first and the check box then copies it, so the state
			// survives when the row is rebound.
			noteAdapter.getNote(index).checked = !checkView.isChecked();
			checkView.setChecked(noteAdapter.getNote(index).checked);
		}
	}

	/**
	 * In multiple choice mode a long press sets every note to the opposite of the pressed row's
	 * state; for example, a long press on an unchecked row checks all rows.
	 */
	private void handleItemLongClick(View parentView, int index) {
		if(listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
			showItemMenu(index);
		} else {
			final CheckBox checkView = parentView.findViewById(R.id.check);
			if(checkView != null) {
				final boolean checked = !checkView.isChecked();
				noteAdapter.setAllChecked(checked);
			}
		}
	}

	/**
	 * Starts NoteActivity for a new note (num -1) with empty subject and content. addToStar sends
	 * kind -1, the kind counted as starred elsewhere in this class, instead of the current kind.
	 * The returned note is inserted in onActivityResult under request code 3.
	 */
	private void openNoteEditor(final boolean addToStar) {

        // open the editor for a new note
		final Intent intentNote = new Intent(this, NoteActivity.class);
		intentNote.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intentNote.putExtra("num", (long) -1);
		if(addToStar) {
			intentNote.putExtra("kind", -1);
		} else {
			intentNote.putExtra("kind", listKind);
		}
		intentNote.putExtra("subject", "");		// subject
		intentNote.putExtra("content", "");		// content
		try {
			startActivityForResult(intentNote, 3);
		} catch (android.content.ActivityNotFoundException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Called from the spinner listener. It does nothing when the index is unchanged, so a
	 * setSelection call in reloadKinds with the same index does not start a reload loop.
	 */
	private void setListKind(final int kind) {
		if(listKind != kind) {
			// update kind index
			listKind = kind;
			// In multiple choice mode, picking a kind moves the checked notes into the newly
			// picked kind, or warns when none are checked, and then returns to single choice mode.
			if(listView.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
				if(noteAdapter.getCount() > 0) {
					final ArrayList<Long> ids = noteAdapter.getCheckedIds();
					if(ids.size() <= 0) {
						showNoItemsSelected();
					} else {
						NotepadDatabase.moveNotesToKind(noteStore.writableDb(), ids, listKind);
					}
				}
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// Rebuilding the options menu makes onPrepareOptionsMenu swap the toolbar and FAB
				// icons back for single choice mode.
				invalidateOptionsMenu();
			}
			// reset index of page
			listPage = 0;
			// reload all kinds of notes
			reloadKinds();
			// reload notes in kind
			refreshNotes(false);
		}
	}

	/**
	 * Worked example with a limit of 20: 45 matching notes give ceil(45 / 20) = 3 pages, and page
	 * index 2 loads rows from offset 40. restoreScrollPosition false may jump the list to the top.
	 */
	private void refreshNotes(boolean restoreScrollPosition) {

        // number of items matched
        final long countLast = pageCount;
        final long countItem = NotepadDatabase.countNotesMatching(noteStore.writableDb(), listKind, listQuery);
		pageCount = (int) Math.ceil((double) countItem / NotepadDatabase.PAGE_LIMIT);
		// The page is clamped only when the page count has shrunk. For example, being on index 2
		// of 3 pages and deleting enough notes to leave 2 pages moves listPage to 1.
		if(pageCount < countLast && listPage > pageCount - 1) {
			listPage = pageCount - 1;
		}

		// load adapters from database
		final int listSort = NotepadDatabase.readPrefInt(this, NotepadDatabase.KEY_SORT_NOTE);
		final long listOffset = listPage * NotepadDatabase.PAGE_LIMIT;
		// set notes
		noteAdapter.query = listQuery;
		// Notes are loaded with the sort order stored in preferences, and the adapter also
		// receives the query.
		noteAdapter.notes = NotepadDatabase.loadNotes(noteStore.writableDb(), listKind, listQuery, listOffset, listSort);
		// Each note's info is set to the alias of its kind when that kind index lies between 1 and
		// the spinner count minus one. Index 0, the entry that reloadKinds counts over all notes,
		// and out-of-range kinds get an empty label.
		for(int i = 0; i < noteAdapter.getCount(); i++) {
			final int selectIndex = noteAdapter.getNote(i).kind;
			if(selectIndex > 0 && selectIndex < kindAdapter.getCount()) {
				Kind item = kindAdapter.getItem(selectIndex);
				if(item != null) {
					noteAdapter.getNote(i).info = item.alias;
				}
			} else {
				noteAdapter.getNote(i).info = "";
			}
		}
		noteAdapter.notifyDataSetChanged();
		if(!restoreScrollPosition) {
			// Without scroll restore, the list jumps to the top only for sort values below 2.
			if(listSort < 2) {
				listView.setSelection(0);
			}
		}
		// number of note list
		if(infoText != null) {
			final int countNow = noteAdapter.getCount();
            String countCurrent = "";
			// A single page shows just the row count, for example "7". Several pages show
			// "page/pages, rows", for example "2/3, 20", and add "/45" for the total only while
			// the kind spinner is hidden. The text stays empty when nothing matches.
			if(pageCount > 0) {
				if(pageCount == 1) {
					// without items total
					countCurrent += countNow;
				} else {
					// current page info
					countCurrent += (listPage + 1) + "/" + pageCount + ", " + countNow;
					// total matched items info
					if(kindSpinner.getVisibility() == View.GONE) {
						countCurrent += "/" + countItem;
                    }
                }
			}
			infoText.setText(countCurrent);
			// now button color
			NoteUtils.setTintedImage(this, homeButton, R.drawable.ic_action_home, homeButtonColor());
			NoteUtils.setTintedImage(this, prevButton, R.drawable.ic_action_prev, homeButtonColor());
			NoteUtils.setTintedImage(this, nextButton, R.drawable.ic_action_next, nextButtonColor());
			NoteUtils.setTintedImage(this, lastButton, R.drawable.ic_action_last, nextButtonColor());
		}
	}

    /**
     * Builds a menu with delete first, then "exchange with previous" if there is a previous row on
     * this page, then "exchange with next" if there is a next row. Neighbours come only from the
     * current page, and -1 marks a missing one.
     */
    private void showItemMenu(final int index) {
		if(!isFinishing()) {

			// item is selected
			final Note selItem = noteAdapter.getNote(index);
			final int countItem = noteAdapter.getCount();
			final long selId = selItem.id;

			// prev item
			final long prevId;
			if(countItem >= 2 && index > 0 && index <= countItem - 1) {
				prevId = noteAdapter.getNote(index - 1).id;
			} else {
				prevId = -1;
			}
			// next item
			final long nextId;
			if(countItem >= 2 && index >= 0 && index < countItem - 1) {
				nextId = noteAdapter.getNote(index + 1).id;
			} else {
				nextId = -1;
			}

			// menu list
			final List<CharSequence> listItems = new ArrayList<>();
			// delete item
			final String deleteString = getString(R.string.deleteThe);
			listItems.add(String.format(deleteString, noteAdapter.getNote(index).subject));
			// exchange with
			final String exchangeString = getString(R.string.exchangeWith);
			// exchangeString with prev item
			if(prevId > -1) {
				listItems.add(String.format(exchangeString, noteAdapter.getNote(index - 1).subject));
			}
			// exchangeString with next item
			if(nextId > -1) {
				listItems.add(String.format(exchangeString, noteAdapter.getNote(index + 1).subject));
			}

			final CharSequence[] arrayItems = listItems.toArray(new CharSequence[listItems.size()]);
			final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setItems(arrayItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// either delete or exchange
						if(which == 0) {
							confirmDeleteNote(selId);
						} else if(which == 1) {
							// without a previous item the second entry exchanges with the next one
							if(prevId == -1 && nextId > -1) {
								NotepadDatabase.swapNotes(noteStore.writableDb(), selId, nextId);
							} else {
								NotepadDatabase.swapNotes(noteStore.writableDb(), selId, prevId);
							}
							// restore list view scroll
							refreshNotes(true);
						} else {
							NotepadDatabase.swapNotes(noteStore.writableDb(), selId, nextId);
                            // restore list view scroll
                            refreshNotes(true);
						}
					}
				});

			final AlertDialog menu = builder.create();
			menu.show();

		}
	}

	/**
	 * Information dialog with only an OK button, used when an action needs checked notes and none
	 * are available.
	 */
	private void showNoItemsSelected() {
		if(!isFinishing()) {
			final AlertDialog.Builder deleteAlert = new AlertDialog.Builder(MainActivity.this);
			final View dialogView = View.inflate(this, R.layout.dialog_view, null);
			final TextView deleteText = dialogView.findViewById(R.id.input);
			deleteText.setText(getString(R.string.noItemsSelected));
			deleteAlert.setView(dialogView);
			deleteAlert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ignore
					}
				});
			deleteAlert.show();
		}
	}

	/**
	 * Exactly two checked notes offer a choice between delete and exchange; the swap uses the
	 * order returned by getCheckedIds. One or more than two checked notes go straight to delete
	 * confirmation, and none, or an empty page, shows the warning. After a swap the list stays in
	 * multiple choice mode.
	 */
	private void showSelectionMenu() {
		if(!isFinishing()) {
			if(noteAdapter.getCount() <= 0) {
				showNoItemsSelected();
			} else {
				final ArrayList<Long> ids = noteAdapter.getCheckedIds();
				// delete or exchange selected
				if(ids.size() == 2) {
					// exchange ids
					final CharSequence[] listItems = {
						getString(R.string.del),
						getString(R.string.exchange)
					};
					final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setItems(listItems, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(which == 0) {
									confirmDeleteNotes(ids);
								} else if(which == 1) {
									NotepadDatabase.swapNotes(noteStore.writableDb(), ids.get(0), ids.get(1));
									// refresh notes
									refreshNotes(true);
								}
							}
						});
					final AlertDialog menu = builder.create();
					// show popup
					menu.show();
				} else if(ids.size() > 0) {
					confirmDeleteNotes(ids);
				} else {
					showNoItemsSelected();
				}
			}
		}
	}

	/**
	 * On Lollipop and later, the kinds arrive with their counts from one query. Older builds count
	 * separately: entry 0 gets the count of all notes, entry j gets the count for kind j, and
	 * every entry shares the count for kind -1 as its star count. Each kind is copied into a fresh
	 * Kind, with the current one marked selected.
	 */
	private void reloadKinds() {
		ArrayList<Kind> kinds;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			kinds = NotepadDatabase.loadKindsWithCounts(noteStore.writableDb());
		} else {
			kinds = NotepadDatabase.loadKinds(noteStore.writableDb());
		}
		if(kinds.size() <= listKind) {
			listKind = 0;
		}
		kindAdapter.clear();
		if(kinds.size() > 0) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				for(int j = 0; j < kinds.size(); j++) {
					final Kind kind = new Kind();
					kind.alias = kinds.get(j).alias;
					kind.noteCount = kinds.get(j).noteCount;
					kind.starCount = kinds.get(j).starCount;
					kind.selected = j == listKind;
					kindAdapter.insert(kind, kindAdapter.getCount());
				}
			} else {
				final long starCount = NotepadDatabase.countNotesByKind(noteStore.writableDb(), -1);
				for(int j = 0; j < kinds.size(); j++) {
					final Kind kind = new Kind();
					kind.alias = kinds.get(j).alias;
					if(j == 0) {
						kind.noteCount = NotepadDatabase.countNotes(noteStore.writableDb());
					} else {
						kind.noteCount = NotepadDatabase.countNotesByKind(noteStore.writableDb(), j);
					}
					kind.starCount = starCount;
					kind.selected = j == listKind;
					kindAdapter.insert(kind, kindAdapter.getCount());
				}
			}
			kindAdapter.notifyDataSetChanged();
			kindSpinner.setSelection(listKind);
			kindSpinner.setVisibility(View.VISIBLE);
		} else {
			kindSpinner.setSelection(listKind);
			// With no kinds the spinner is hidden, which makes refreshNotes append the total match
			// count to the info text.
			kindSpinner.setVisibility(View.GONE);
		}
	}

	/**
	 * True from page index 1 onward.
	 */
	private boolean hasPrevPage() {
		return listPage - 1 >= 0;
	}

	/**
	 * True while listPage is at most pageCount - 2; for example, with 3 pages, index 1 has both a
	 * previous and a next page.
	 */
	private boolean hasNextPage() {
		return listPage + 1 <= pageCount - 1;
	}

	/**
	 * Returns a color resource id for the home and previous buttons, not a resolved color.
	 */
	private int homeButtonColor() {
		if(hasPrevPage()) {
			return R.color.colorEnable;
		}
		return R.color.colorDisable;
	}

	private int nextButtonColor() {
		if(hasNextPage()) {
			return R.color.colorEnable;
		}
		return R.color.colorDisable;
	}

    /**
     * Cancelled results are ignored. Code 1 returns from KindActivity, where kinds may have
     * changed, and code 2 returns from PageActivity. Code 3 returns from NoteActivity: the new
     * note is inserted here from its extras, then the view goes back to the first page.
     */
    @Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(resultCode != RESULT_CANCELED) {
			// back from settings activity
			if(requestCode == 1 && resultCode == RESULT_OK) {
				// refresh categories
				reloadKinds();
				// restore list view scroll
				refreshNotes(true);
			} else
				// back from note activity
			if(requestCode == 2 && resultCode == RESULT_OK) {
				// restore list view scroll
				refreshNotes(true);
			} else
				// back from create activity
			if(requestCode == 3 && resultCode == RESULT_OK) {
				// When the result carries no extras, nothing is inserted, but kinds and notes are
				// still reloaded.
				if(intent != null) {
					// editor got new note
					final Bundle intentExtras = intent.getExtras();
					if(intentExtras != null) {
						final int noteKind = intentExtras.getInt("kind");
						final String noteSubject = intentExtras.getString("subject");
						final String noteContent = intentExtras.getString("content");
						NotepadDatabase.insertNote(noteStore.writableDb(), noteKind, noteSubject, noteContent);
					}
				}
				// scroll to first page
				listPage = 0;
				// refresh categories
				reloadKinds();
				// refresh list adapter
				refreshNotes(false);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// A first back press leaves multiple choice mode and clears all checks. Only a back press
		// in single choice mode stores the current kind, which onCreate reads on a fresh start,
		// and then leaves.
		if(listView.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			noteAdapter.setAllChecked(false);
			invalidateOptionsMenu();
		} else {
			// save last kind before exiting
			NotepadDatabase.savePrefInt(this, NotepadDatabase.KEY_LAST_KIND, listKind);
			// pass back press event to default callback
			super.onBackPressed();
		}
	}

		/**
		 * Wires the views and listeners, then restores the kind, page and query from the saved
		 * bundle, or on a fresh start uses the last saved kind, page 0 and no query. reloadKinds
		 * runs before refreshNotes so listKind is clamped and aliases are available.
		 */
		@Override
	protected void onCreate(Bundle onSavedBundle) {
		super.onCreate(onSavedBundle);

		setContentView(R.layout.activity_main);

        // find toolbar and set as actionBar
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
		}

        // setup database helper
		noteStore = new NotepadDatabase(this);

        // setup spinner
		kindSpinner = findViewById(R.id.spinner);
		kindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					setListKind(position);
				}
				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});

        // attach adapter to the default spinner
		final ArrayList<Kind> kinds = new ArrayList<>();
		kindAdapter = new SpinnerItemAdapter(toolbar.getContext(), kinds);
		kindSpinner.setAdapter(kindAdapter);

		// info bar for pagination
		infoText = findViewById(R.id.info);
		homeButton = findViewById(R.id.home);
		prevButton = findViewById(R.id.prev);
		nextButton = findViewById(R.id.next);
		lastButton = findViewById(R.id.last);

        // setup list view
		listView = findViewById(R.id.list);
		listView.setOnItemClickListener(new
			AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    handleItemClick(view, index);
				}
			});
		listView.setOnItemLongClickListener(new
			AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                    handleItemLongClick(view, index);
					// Returning true consumes the long press so no ordinary click follows it.
					return true;
				}
			});

        // float action button
		fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// In single choice mode the FAB creates a normal note; in multiple choice mode
					// it opens the delete or exchange menu for the checked notes.
					if(listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
						// add new note
                        openNoteEditor(false);
					} else {
						showSelectionMenu();
					}
				}
			});
		fab.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					if(listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
						// show add note actions
						final List<CharSequence> listItems = new ArrayList<>();
						listItems.add(getString(R.string.normalNote));
						// The important-note option is offered only while fewer than 3 notes have
						// kind -1; which 1 then opens the editor with that kind.
						if(NotepadDatabase.countNotesByKind(noteStore.writableDb(), -1) < 3) {
							listItems.add(getString(R.string.importantNote));
						}
						final CharSequence[] arrayItems = listItems.toArray(new CharSequence[listItems.size()]);
						final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setItems(arrayItems, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if(which == 0) {
                                        openNoteEditor(false);
									} else if(which == 1) {
                                        openNoteEditor(true);
									}
								}
							});
						final AlertDialog menu = builder.create();
						menu.show();
					} else {
						// show delete and exchange actions
						showSelectionMenu();
					}
					return true;
				}
			});

        // attach adapter to the main list view
		noteAdapter = new NoteAdapter(this);
		listView.setAdapter(noteAdapter);

        // default selection
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // restore saved states
		if(onSavedBundle != null) {
			listKind = onSavedBundle.getInt("listKind");
			listPage = onSavedBundle.getLong("listPage");
			listQuery = onSavedBundle.getString("listQuery");
		} else {
			listKind = NotepadDatabase.readPrefInt(this, NotepadDatabase.KEY_LAST_KIND);
			listPage = 0;
			listQuery = "";
		}

		// reload kinds since listKind may changed
		reloadKinds();

		// refresh list adapter with conditions above
		refreshNotes(false);

	}

	/**
	 * Builds the search field. Only submitting a query reloads the list, resetting to page 0;
	 * typed changes are ignored. Collapsing the field clears the query but keeps the page. Each
	 * time the menu is built with a query already set, the field is expanded again and refilled
	 * without submitting.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		getMenuInflater().inflate(R.menu.menu_main, menu);

        final MenuItem menuItem = menu.findItem(R.id.action_search);

		if(menuItem == null) {
			return super.onCreateOptionsMenu(menu);
		}

        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    return true;
                }
                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
					// refresh list adapter with empty query
					listQuery = "";
					refreshNotes(false);
					return true;
                }
            });

		final SearchView searchText = (SearchView) menuItem.getActionView();
		searchText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		searchText.setQueryHint(getString(R.string.searchHint));
		searchText.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(final String query) {
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(final String query) {
					listPage = 0;
					listQuery = query;
					refreshNotes(false);
					return true;
				}
			});

		// restore query text
		if(listQuery.length() > 0) {
			if(menuItem.expandActionView()) {
				searchText.setQuery(listQuery, false);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The page buttons take a View so they can serve as click handlers. Each does nothing when
	 * there is no page in its direction.
	 */
	public void onHomePage(final View view) {
		if(hasPrevPage()) {
			listPage = 0;
			refreshNotes(false);
		}
	}

	public void onLastPage(final View view) {
		if(hasNextPage()) {
			listPage = pageCount - 1;
			refreshNotes(false);
		}
	}

	public void onNextPage(final View view) {
		if(hasNextPage()) {
			listPage ++;
			refreshNotes(false);
		}
	}

	/**
	 * action_edit toggles between the two choice modes. Leaving multiple choice mode clears every
	 * check, and entering it only rebinds the rows; the menu is rebuilt in both cases. Settings
	 * opens KindActivity with request code 1.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		final int id = menuItem.getItemId();
		// edit action button
		if(id == R.id.action_edit) {
			if(listView.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				noteAdapter.setAllChecked(false);
			} else {
				// select delete or move actions
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				noteAdapter.notifyDataSetChanged();
			}
			invalidateOptionsMenu();
			return true;
		} else
			// settings menu button
		if(id == R.id.action_settings) {
			// show categories activity
			final Intent intentSetting = new Intent(this, KindActivity.class);
			intentSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			try {
				startActivityForResult(intentSetting, 1);
			} catch (android.content.ActivityNotFoundException ex) {
                ex.printStackTrace();
			}
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Swaps icons by mode: in multiple choice mode the edit item shows add and the FAB shows edit,
	 * and in single choice mode the reverse.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		if(menu != null) {
			// elements of menu bar
			final MenuItem itemMain = menu.findItem(R.id.action_edit);
			if(listView != null) {
				if(listView.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
					// change menu item icons
					itemMain.setIcon(R.drawable.ic_action_add);
					if(fab != null) {
						fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_edit));
					}
				} else {
					// change menu item icons
					itemMain.setIcon(R.drawable.ic_action_edit);
					if(fab != null) {
						fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_add));
					}
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public void onPrevPage(final View view) {
		if(hasPrevPage()) {
			listPage --;
			refreshNotes(false);
		}
	}

	/**
	 * Saves the three keys that onCreate reads back; pageCount is recomputed by refreshNotes.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// save page and kind index before view stopped
		savedInstanceState.putInt("listKind", listKind);
		savedInstanceState.putLong("listPage", listPage);
		savedInstanceState.putString("listQuery", listQuery);
	}

}
