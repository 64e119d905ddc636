/*
 * Shows bookmarks as a four-column grid on the home screen, ending with an "Add More" tile, and
 * lets the user open, add and delete them. onCreateView builds the adapter with click handlers.
 * Then loadBookmarks reads the store, seeds default sites with icon files on first run, and
 * appends the tile. Tapping a normal tile loads its URL through MainActivity, tapping the tile
 * opens the add dialog, and a long press on a normal tile opens the delete dialog. The selected
 * flag tells the tile apart from real bookmarks, and the list, adapter and store change together
 * so grid positions match the list.
 */
package com.example.browser.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.browser.Activity.MainActivity;
import com.example.browser.adapter.BookmarkAdapter;
import com.example.browser.model.BookmarkItem;
import com.example.browser.settings.BookmarkDatabase;
import com.example.browser.settings.SettingsHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import vault.goldclock.R;

public class HomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onCreateView. The add dialog's OK handler writes through it, so it must point at the
     * fragment that is showing.
     */
    public static HomeFragment instance = null;
    public View rootView;
    public BookmarkAdapter adapter;
    public BookmarkDatabase store;
    /**
     * Replaced by loadBookmarks with the store's list; from then on its last element is the "Add
     * More" tile.
     */
    public ArrayList<BookmarkItem> bookmarks = new ArrayList<>();
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;

    /**
     * Asks before deleting one bookmark. On confirm it removes the record from the store, deletes
     * the file at the path the store returns, and removes the item from the grid at its current
     * list index.
     */
    private void showDeleteDialog(BookmarkItem bookmarkItem) {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogThemeb);
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.exit_dialogb, null);
        dialog.setContentView(inflate);
        TextView dialogText = (TextView) inflate.findViewById(R.id.tv_dialogText);
        TextView okBT = (TextView) inflate.findViewById(R.id.tvOk);
        okBT.setText("Delete");
        dialogText.setText("Delete bookmark?");

        if (SettingsHelper.isNightMode(getActivity())) {
            inflate.findViewById(R.id.LLMain).setBackgroundResource(R.drawable.night_edit_text_bg);
            ((TextView) inflate.findViewById(R.id.tvOk)).setTextColor(getResources().getColor(R.color.night_text));
            dialogText.setTextColor(getResources().getColor(R.color.night_text));
            ((TextView) inflate.findViewById(R.id.tvCancel)).setTextColor(getResources().getColor(R.color.night_text));
        }

        okBT.setTypeface(SettingsHelper.loadAppTypeface(getActivity()));
        ((TextView) inflate.findViewById(R.id.tvCancel)).setTypeface(SettingsHelper.loadAppTypeface(getActivity()));
        dialogText.setTypeface(SettingsHelper.loadAppTypeface(getActivity()));

        inflate.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        inflate.findViewById(R.id.rlExit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // The store's return value is treated as the icon file path. The file is deleted
                // only if it exists, so a bookmark without an icon file just loses its record.
                File file = new File(store.removeBookmark(bookmarkItem.getUrl()));
                if (file.exists()) {
                    file.delete();
                }

                // indexOf finds the item by equals, and the same index goes to notifyItemRemoved
                // so the grid drops the matching cell.
                int index = bookmarks.indexOf(bookmarkItem);
                bookmarks.remove(index);
                adapter.notifyItemRemoved(index);
            }
        });
        dialog.show();
    }

    /**
     * Writes each built-in site icon as a PNG into the bookmarks folder and registers the site
     * with that path and a fixed opaque ARGB color. The folder must already exist, which
     * loadBookmarks ensures. A failed write throws and leaves the later sites unadded.
     */
    private void addDefaultBookmarks() throws FileNotFoundException {
        String path = getActivity().getFilesDir() + "/bookmarks/";

        String file = path + "AOL.png";
        BitmapFactory.decodeResource(getActivity().getResources(),
                R.drawable.aol).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(file)));
        store.addBookmark("AOL", "https://search.aol.com/", file, 0xff3d3d3d);

        String file1 = path + "Ask.com.png";
        BitmapFactory.decodeResource(getActivity().getResources(),
                R.drawable.ask).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(file1)));
        store.addBookmark("ASK.com", "http://www.ask.com/", file1, 0xffcf0000);

        String file2 = path + "Yahoo.png";
        BitmapFactory.decodeResource(getActivity().getResources(),
                R.drawable.yahoo).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(file2)));
        store.addBookmark("Yahoo", "https://search.yahoo.com/", file2, 0xff3b0186);

        String file3 = path + "DuckDuckGo.png";
        BitmapFactory.decodeResource(getActivity().getResources(),
                R.drawable.duckgo).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(file3)));
        store.addBookmark("DuckDuckGo", "https://duckduckgo.com/", file3, 0xffde5833);

        String file4 = path + "Facebook.png";
        BitmapFactory.decodeResource(getActivity().getResources(),
                R.drawable.facebook).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(file4)));
        store.addBookmark("Facebook", "https://m.facebook.com/", file4, 0xff3b5998);

        String file5 = path + "Bing.png";
        BitmapFactory.decodeResource(getActivity().getResources(),
                R.drawable.bing).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(file5)));
        store.addBookmark("Bing", "http://www.bing.com/", file5, 0xff0c8484);

        String file6 = path + "Google.png";
        BitmapFactory.decodeResource(getActivity().getResources(),
                R.drawable.google).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(file6)));
        store.addBookmark("Google", "https://www.google.co.in/", file6, 0xff4285f4);
    }

    /**
     * Collects a title and URL and, when both are non-empty, saves the bookmark and inserts it
     * just before the "Add More" tile. Night mode only recolors the dialog and, where reflection
     * allows, sets the cursor drawable.
     */
    private void showAddBookmarkDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogThemeb);
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.custom_bookmark_dialog, null);
        dialog.setContentView(inflate);

        TextView dialogText = (TextView) inflate.findViewById(R.id.tv_dialogText);
        TextView okBT = (TextView) inflate.findViewById(R.id.tvOk);
        okBT.setTypeface(SettingsHelper.loadAppTypeface(getActivity()));
        dialogText.setTypeface(SettingsHelper.loadAppTypeface(getActivity()));
        ((TextView) inflate.findViewById(R.id.tvCancel)).setTypeface(SettingsHelper.loadAppTypeface(getActivity()));

        final EditText title = (EditText) inflate.findViewById(R.id.etTitle);
        final EditText url = (EditText) inflate.findViewById(R.id.etUrl);
        title.setTypeface(SettingsHelper.loadAppTypeface(getActivity()));
        url.setTypeface(SettingsHelper.loadAppTypeface(getActivity()));
        Field f;
        if (SettingsHelper.isNightMode(getActivity())) {
            inflate.findViewById(R.id.dialog_bg).setBackgroundResource(R.drawable.dialog_bg_with_header_deep_grey_night_mode);
            ((TextView) inflate.findViewById(R.id.tvCancel)).setTextColor(getResources().getColor(R.color.night_text));
            title.setTextColor(getResources().getColor(R.color.night_text));
            title.setHintTextColor(Color.parseColor("#80C6C7C8"));
            url.setTextColor(getResources().getColor(R.color.night_text));
            url.setHintTextColor(Color.parseColor("#80C6C7C8"));
            dialogText.setTextColor(getResources().getColor(R.color.night_text));
            okBT.setTextColor(getResources().getColor(R.color.night_text));
            // The cursor drawable has no public setter here, so it is set through the private field
            try {
                Field f1 = TextView.class.getDeclaredField("mCursorDrawableRes");
                f1.setAccessible(true);
                f1.set(title, R.drawable.edittextcursor);
            } catch (Exception ignored) {
            }

            // Repeated for the URL field. Each field gets its own try, so a failure on one does
            // not skip the other; on failure the default cursor stays.
            try {
                f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(url, R.drawable.edittextcursor);
            } catch (Exception ignored) {
            }
        }

        inflate.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        inflate.findViewById(R.id.rlOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes before validation, so an empty field only shows a toast and
                // the user must reopen the dialog to retry.
                dialog.dismiss();

                // Appending "" turns the Editable into a String.
                String name = title.getText() + "";
                String urlString = url.getText() + "";

                if (name.length() < 1) {
                    Toast.makeText(getActivity(),
                            "please enter Title", Toast.LENGTH_SHORT).show();
                } else if (urlString.length() < 1) {
                    Toast.makeText(getActivity(),
                            "please enter URL", Toast.LENGTH_SHORT).show();
                } else {

                    BookmarkItem data = new BookmarkItem();
                    data.setUrl(urlString);
                    data.setName(name);
                    data.setIconPath("");
                    // false marks a real bookmark; the click handlers treat a selected item as the
                    // "Add More" tile.
                    data.setSelected(false);

                    // User-added bookmarks are stored with an empty icon path and color 0. The
                    // store's returned color is kept on the item.
                    int color = instance.store.addBookmark(name, urlString, "", 0);
                    data.setColor(color);

                    // Insert before the trailing "Add More" entry
                    instance.bookmarks.add(instance.bookmarks.size() - 1, data);
                    // After the insert the list is one longer, so size - 2 is the new item: with
                    // [A, B, Add More], adding at 2 gives size 4, and 4 - 2 = 2.
                    instance.adapter.notifyItemInserted(instance.bookmarks.size() - 2);
                }
            }
        });
        dialog.show();
    }

    /**
     * Fills bookmarks from the store and hands the list to the adapter. A missing bookmarks folder
     * is taken as first run, so the folder is created and the defaults are seeded. Because the
     * folder then exists, a seeding failure is only logged and is not retried later.
     */
    public void loadBookmarks() {
        File dir = new File(getActivity().getFilesDir() + "/bookmarks");

        if (!dir.exists()) {
            dir.mkdir();

            try {
                addDefaultBookmarks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        bookmarks = store.getBookmarks();
        if (!bookmarks.isEmpty()) {
            // The list is shown in the reverse of the store's order. The tile is added after
            // reversing so it stays last.
            Collections.reverse(bookmarks);
        }

        BookmarkItem item = new BookmarkItem();
        item.setName("Add More");
        item.setUrl("");
        item.setIconPath("");
        item.setColor(-14575885);
        // true marks this entry as the "Add More" tile, which opens the add dialog and ignores
        // long presses.
        item.setSelected(true);
        bookmarks.add(item);

        // Needed because the adapter was built with the earlier, empty list object, and the field
        // now refers to the store's list.
        adapter.setBookmarks(bookmarks);
    }

    /**
     * Recolors the home layout and search bar for the given mode, then rebinds every grid item
     * through notifyDataSetChanged.
     */
    public void updateTheme(Boolean nightMode) {
        if (nightMode) {
            rootView.findViewById(R.id.MainLL).setBackgroundColor(getResources().getColor(R.color.night_bg));
            rootView.findViewById(R.id.TVSearchBar).setBackgroundResource(R.drawable.night_edit_text_bg);
            // Padding is set again after the background because a background drawable can replace
            // the view's padding.
            rootView.findViewById(R.id.TVSearchBar).setPadding(10, 0, 0, 0);
            ((TextView) rootView.findViewById(R.id.TVSearchBar)).setTextColor(getResources().getColor(R.color.night_text));
            rootView.findViewById(R.id.BTNSearch).setBackgroundResource(R.drawable.night_search);
        } else {
            rootView.findViewById(R.id.MainLL).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            rootView.findViewById(R.id.TVSearchBar).setBackgroundResource(R.drawable.edit_text_bg);
            rootView.findViewById(R.id.TVSearchBar).setPadding(10, 0, 0, 0);
            ((TextView) rootView.findViewById(R.id.TVSearchBar)).setTextColor(getResources().getColor(android.R.color.primary_text_dark));
            rootView.findViewById(R.id.BTNSearch).setBackgroundResource(R.drawable.search);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // Only the search bar is handled; other ids fall through and do nothing.
        switch (view.getId()) {
            case R.id.RLSearchBar:
                MainActivity.instance.showSearchBar();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Keeps the screen on for the whole activity window; nothing here clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        instance = this;

        // The store must be set before loadBookmarks, which reads from it.
        store = BookmarkDatabase.getInstance(getActivity());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.RVPostList);
        adapter = new BookmarkAdapter(getActivity(), bookmarks, new BookmarkAdapter.BookmarkClickListener() {
            @Override
            public void onBookmarkClick(BookmarkItem item) {
                // A normal bookmark opens its URL in MainActivity; the "Add More" tile opens the
                // add dialog.
                if (!item.getSelected()) {
                    MainActivity.instance.loadQuery(item.getUrl(), true);
                } else {
                    showAddBookmarkDialog();
                }
            }
        }, new BookmarkAdapter.BookmarkLongClickListener() {
            @Override
            public void onBookmarkLongClick(BookmarkItem item) {
                // Long presses on the tile are ignored, so it can never be deleted.
                if (!item.getSelected()) {
                    showDeleteDialog(item);
                }
            }
        });
        recyclerView.setHasFixedSize(true);

        layoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Runs after the adapter exists, since loadBookmarks calls adapter.setBookmarks.
        loadBookmarks();
        rootView.findViewById(R.id.RLSearchBar).setOnClickListener(this);

        // The theme comes from MainActivity.instance.nightMode, not from SettingsHelper as in the
        // dialogs. It is applied last because it needs both rootView and the adapter.
        instance.updateTheme(MainActivity.instance.nightMode);
        return rootView;
    }
}
