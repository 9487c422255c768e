/*
 * Shows a Yes/No confirmation over a transparent window for deleting items whose ids arrive
 * comma-separated in the item_ids extra with the delete_item action. Yes deletes those ids through
 * CacheManager and schedules a widget update; No or cancel only finishes.
 */
package com.talsanix.best.appwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.talsanix.best.R;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.core.model.Item;

import java.util.ArrayList;
import java.util.List;

public class DialogActivity extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      Intent i = getIntent();
      if( i.getAction().equals("com.talsanix.best.action.delete_item")){
         // Every id from the extra goes into ids for deletion, while filtered holds only the
         // cached items found and is used for the message. For example "a,b" with only a cached
         // deletes both ids but shows the single-item message with a's title.
         String[] itemIds = i.getStringExtra("item_ids").split(",");
         List<Item> items = CacheManager.getInstance().getItems();
         ArrayList<String> ids = new ArrayList<>();
         List<Item> filtered = new ArrayList<>();
         for( String itemId : itemIds ){
            ids.add(itemId);
            for( Item item: items ){
               if( item.getId().equals(itemId)){
                  filtered.add(item);
                  break;
               }
            }
         }

         // Exactly one found item is named in delete_x; any other count, zero included, fills
         // {count} in delete_tasks.
         String message = filtered.size()==1?
            String.format(getString(R.string.delete_x), filtered.get(0).title) :
            getString(R.string.delete_tasks).replace("{count}", String.valueOf(filtered.size()));
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setNegativeButton(getString(android.R.string.no), (dialog, which) -> cancel(dialog, which))
                    .setPositiveButton(getString(android.R.string.yes), (dialog, which) -> deleteItems(ids, dialog, which))
                    .setOnCancelListener(dialog -> finish()).show();

      }
   }

   private void cancel(DialogInterface dialog, int which){
      finish();
   }

   private void deleteItems(ArrayList<String> ids, DialogInterface dialog, int which){
      // Deletes by id, then asks the widget provider to schedule an update before closing.
      CacheManager.getInstance().deleteTasks(ids, true);
      TodoAppWidgetProvider.scheduleUpdate(getApplicationContext(), true);
      finish();
   }

}
