/*
 * Lets the user pick a wallpaper for one chat from a fixed row of drawables, plus the bubble
 * colors for their own messages and the other side's, with a preview of each. Every choice is
 * written to the chat entry through the messenger service as soon as it is made, so the save menu
 * item only closes the screen. Setup needs both the bound service and the views built in onCreate.
 * onCreate runs bootStrap when the service is already present, and onVegaServiceBound runs it once
 * the action bar exists. bootStrap loads the chat, fills the adapter, marks the stored wallpaper
 * and applies the stored colors.
 */
package com.quarano.vega.chat.settings;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaService;
import com.quarano.vega.chat.history.CommonMessageViewHolder;
import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.utils.ImageUtils;
import com.bumptech.glide.Glide;
import com.thebluealliance.spectrum.SpectrumDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ChatColorsActivity extends VegaActivity {
    
    /**
     * Read from the chatJid intent extra and used only to look up the chat in bootStrap.
     */
    private String chatJid;
    /**
     * Replaced after every change by the copy that getChat returns, so later edits start from that
     * copy.
     */
    private ChatEntry chatEntry;
    private ImageView    backgroundImage;
    private TextView     myMessagePreview;
    private TextView     otherMessagePreview;
    
    private RecyclerView backgrounds;
    private BackgroundAdapter adapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_colors);
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.chatJid = getIntent().getStringExtra("chatJid");
    
        // The RecyclerView id comes from the SpectrumDialog library's R class, not the app's.
        backgrounds = (RecyclerView) findViewById(com.thebluealliance.spectrum.R.id.list);
        adapter = new BackgroundAdapter()
        {
            @Override
            public void selectBackground(Background background) {
                // The preview changes before anything is saved.
                backgroundImage.setImageResource(background.getResourceId());
                
                // If DBHelper.isNew reports the id as new, the entry is saved first. The copy that
                // getChat returns for that id then gets the wallpaper, stored as the string form
                // of the drawable's URI, and is saved.
                if (DBHelper.isNew(chatEntry.getId())) {
                    
                    getVegaService().getMessengerService().saveChat(chatEntry);
                }
    
                chatEntry = getVegaService().getMessengerService().getChat(chatEntry.getId());
                chatEntry.setBackground(ImageUtils.getUriToDrawable(ChatColorsActivity.this, background.getResourceId()).toString());
                getVegaService().getMessengerService().saveChat(chatEntry);
                
                adapter.setSelection(background);
                
                // A full refresh, so the tile marked before also loses its check mark and border.
                adapter.notifyDataSetChanged();
                
            }
            
        };
        backgrounds.setAdapter(adapter);
    
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        
        backgrounds.setLayoutManager(layoutManager);
    
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        myMessagePreview = (TextView) findViewById(R.id.my_message_preview);
        otherMessagePreview = (TextView) findViewById(R.id.other_message_preview);
        
        // The service may not be bound yet; onVegaServiceBound covers that case.
        if (vegaService != null) {
            bootStrap();
        }
        
        myMessagePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                SpectrumDialog.Builder builder = new SpectrumDialog.Builder(ChatColorsActivity.this);
                
                builder.setTitle(getResources().getString(R.string.pick_color));
                builder.setColors(getResources().getIntArray(R.array.background_colors));
                builder.setOnColorSelectedListener(new SpectrumDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(boolean positiveResult, int color) {
                        
                        // A false positiveResult leaves the entry untouched.
                        if (positiveResult) {
                            
                            // Same save, reload and save sequence as the wallpaper, here writing
                            // the own-message color.
                            if (DBHelper.isNew(chatEntry.getId())) {
                                vegaService.getMessengerService().saveChat(chatEntry);
                            }
                            chatEntry = vegaService.getMessengerService().getChat(chatEntry.getId());
                            chatEntry.setMyMessagesColor(color);
                            vegaService.getMessengerService().saveChat(chatEntry);
                            
                            // Redraws both previews from the updated entry.
                            setupColors();
                            
                        }
                    }
                });
                
                // Zero counts as no stored color, so the picker preselects the default own-bubble
                // color from resources.
                if (chatEntry.getMyMessagesColor() != 0) {
                    builder.setSelectedColor(chatEntry.getMyMessagesColor());
                } else {
                    builder.setSelectedColor(getResources().getColor(R.color.myMessageBackground));
                }
                
                builder.build().show(getSupportFragmentManager(), "spectrum_dialog");
            }
        });
        
    
        otherMessagePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    
                SpectrumDialog.Builder builder = new SpectrumDialog.Builder(ChatColorsActivity.this);
                
                builder.setTitle(getResources().getString(R.string.pick_color));
                builder.setColors(getResources().getIntArray(R.array.background_colors));
                builder.setOnColorSelectedListener(new SpectrumDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(boolean positiveResult, int color) {
                        
                        if (positiveResult) {
                            
                            // Mirrors the own-message handler but writes the other-message color.
                            if (DBHelper.isNew(chatEntry.getId())) {
                                vegaService.getMessengerService().saveChat(chatEntry);
                            }
                            chatEntry = vegaService.getMessengerService().getChat(chatEntry.getId());
                            chatEntry.setOtherMessagesColor(color);
                            vegaService.getMessengerService().saveChat(chatEntry);
                            
                            setupColors();
                            
                        }
                    }
                });
    
                // Zero again means unset, which falls back to the window background color.
                if (chatEntry.getOtherMessagesColor() != 0) {
                    builder.setSelectedColor(chatEntry.getOtherMessagesColor());
                } else {
                    builder.setSelectedColor(getResources().getColor(R.color.windowBackground));
                }
                
                builder.build().show(getSupportFragmentManager(), "spectrum_dialog");
            }
        });
    }
    
    /**
     * Needs vegaService, the action bar and the views found in onCreate. Each call appends the
     * wallpaper list to the adapter again.
     */
    private void bootStrap() {
        
        // Resolves the chat for chatJid; its render name becomes the toolbar title.
        chatEntry = vegaService.getMessengerService().getChatOrStartDirect(chatJid);
        getSupportActionBar().setTitle(chatEntry.getRenderName(this));
        
        // A stored wallpaper is a URI string that Glide loads. When it is null or empty, wp02 is
        // shown but no tile is marked.
        if (chatEntry.getBackground() != null && ! chatEntry.getBackground().isEmpty()) {
            Glide.with(this).load(chatEntry.getBackground()).into(backgroundImage);
        } else {
            backgroundImage.setImageResource(R.drawable.wp02);
        }
        
        // The order here is the order of the tiles in the horizontal row; wp02 comes first,
        // matching the default shown above.
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp02));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp01));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp01_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp02_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp03_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp04_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp05_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp06_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp07_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp08_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp09_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp10_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp11_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp12_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp13_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp14_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp15_lt));
        adapter.addItem(new BackgroundAdapter.Background(R.drawable.wp16_lt));
        
        // Restores the mark by building each tile's drawable URI and comparing its string with the
        // stored one. Passing the list's own instance keeps the reference check in
        // onBindViewHolder working, and if more than one tile matched, the last match would win.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            
            BackgroundAdapter.Background item = adapter.getItem(i);
    
            if (ImageUtils.getUriToDrawable(this, item.getResourceId()).toString().equals(chatEntry.getBackground())) {
                adapter.setSelection(item);
            }
            
            
        }
    
        adapter.notifyDataSetChanged();
        
        setupColors();
        
    }
    
    /**
     * Maps each stored color int to a bubble drawable through CommonMessageViewHolder, passing the
     * ints as they are, including 0 for unset.
     */
    private void setupColors() {
    
        myMessagePreview.setBackground(getResources().getDrawable(CommonMessageViewHolder.myMessageColorToResource(chatEntry.getMyMessagesColor())));
        otherMessagePreview.setBackground(getResources().getDrawable(CommonMessageViewHolder.otherMessageColorToResource(chatEntry.getOtherMessagesColor())));
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_colors, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        // Changes are already saved, so the save item only finishes the activity.
        if (id == R.id.app_bar_save) {
            finish();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onVegaServiceBound(VegaService vegaService) {
        super.onVegaServiceBound(vegaService);
    
        // The action bar is set in onCreate, so a non-null action bar shows that onCreate has
        // already run.
        if (getSupportActionBar() != null) {
            bootStrap();
        }
        
    }
    
    /**
     * Holds the wallpaper tiles and which one is marked. The tap action is left to
     * selectBackground, which the activity supplies.
     */
    public static abstract class BackgroundAdapter extends RecyclerView.Adapter {
        
        private List<Background> items = Collections.synchronizedList(new ArrayList<Background>());
    
        /**
         * Compared by reference in onBindViewHolder, not with equals, so it must be an instance
         * taken from items.
         */
        private Background selection;
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_chat_background_selector_image, parent, false);
            
            return new ViewHolder(layout);
        }
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
            
            ViewHolder holder = (ViewHolder) genericHolder;
            
            final Background item = items.get(position);
            
            Glide.with(genericHolder.itemView.getContext())
                    .load(item.getResourceId())
                    .into(holder.image);
    
    
            // The listener is set again on each bind and captures the item for the current
            // position.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    selectBackground(item);
                    
                }
            });
            
            // A reference comparison: an equal Background created elsewhere would not be marked.
            if (item == selection) {
                
                holder.selection.setVisibility(View.VISIBLE);
                holder.border.setVisibility(View.VISIBLE);
                
            } else {
    
                holder.selection.setVisibility(View.GONE);
                holder.border.setVisibility(View.GONE);
                
            }
    
    
        }
        
        public Background getSelection() {
            return selection;
        }
        
        /**
         * Does not notify; callers refresh the view themselves.
         */
        public void setSelection(Background item) {
            this.selection = item;
        }
    
        @Override
        public int getItemCount() {
            return items.size();
        }
        
        /**
         * Returns this so calls can be chained; it does not notify.
         */
        public BackgroundAdapter addItem(Background item) {
            
            items.add(item);
            
            return this;
        }
        
        public Background getItem(int position) {
            return items.get(position);
        }
        
        public abstract void selectBackground(Background background);
    
        public static class Background {
    
            /**
             * An Integer, so a Background made with the no-arg constructor holds null.
             */
            private Integer resourceId;
            
            public Background() { }
            
            public Background(Integer resourceId) {
                this.resourceId = resourceId;
            }
    
            /**
             * Equality depends on resourceId alone, and Objects.equals treats two null ids as
             * equal. hashCode hashes the same field, so the two agree.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Background that = (Background) o;
                return Objects.equals(resourceId, that.resourceId);
            }
    
            @Override
            public int hashCode() {
                
                return Objects.hash(resourceId);
            }
    
            public Integer getResourceId() {
                return resourceId;
            }
    
            public void setResourceId(Integer resourceId) {
                this.resourceId = resourceId;
            }
    
    
        }
        
        public static class ViewHolder extends RecyclerView.ViewHolder {
            
            ImageView image;
            ImageView selection;
            
            /**
             * Shown together with selection on the marked tile.
             */
            View border;
    
            public ViewHolder(View itemView) {
                super(itemView);
                
                image      = (ImageView) itemView.findViewById(R.id.image);
                selection  = (ImageView) itemView.findViewById(R.id.selected);
                border = itemView.findViewById(R.id.border);
                
                
            }
            
            
        }
        
    }
    
}
