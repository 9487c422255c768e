/*
 * Shows an expandable list inside an AlertDialog where the user picks one category, project, label
 * or filter, and returns it as a SelectionIntent result. onCreate builds the dialog around the
 * inflated ViewAnimator, takes a WidgetTheme from the intent extras or from WidgetThemeLoader, and
 * calls restoreSelection. restoreSelection creates a SelectionAdapter from CacheManager's lists,
 * then expands and checks the entry that matches the default_selection_string extra. onStart loads
 * the cache if needed, rebuilds the adapter when loading ends, and shows and resizes the dialog. A
 * child click sets RESULT_OK and finishes; Cancel, dismissal or onStop end the activity without
 * setting a selection.
 */
package com.talsanix.best.appwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.talsanix.best.R;
import com.talsanix.best.appwidget.util.WidgetTheme;
import com.talsanix.best.appwidget.util.WidgetThemeLoader;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.core.model.BaseItem;
import com.talsanix.best.core.model.Category;
import com.talsanix.best.core.model.Filter;
import com.talsanix.best.core.model.Label;
import com.talsanix.best.core.model.Project;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.core.common.SelectionIntent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/*
    A ListView where you can expand to select from filter, project, category, labels
 */

public class ChooseSelectionDialogActivity extends Activity implements DialogInterface.OnDismissListener, ExpandableListView.OnChildClickListener,
                ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener
{
	/**
	 * Root view of the dialog; restoreSelection switches it to show the expandable list child.
	 */
	private ViewAnimator animator;
	private ExpandableListView listView;
	private AlertDialog dialog;
	private SelectionAdapter adapter;
	/**
	 * JSON of the preselected Selection from the intent, or null; restoreSelection parses it again
	 * on each rebuild.
	 */
	private String defaultSelection;

	/**
	 * Set in onCreate from the theme_id extra or WidgetThemeLoader, so it is not null afterwards;
	 * onStart reads its dark flag to pick colors.
	 */
	private WidgetTheme theme;
	/**
	 * Group and child of the preselected entry, or -1 when nothing matched; group numbers follow
	 * SelectionAdapter's order: 0 categories, 1 projects, 2 labels, 3 filters.
	 */
	private int selectedGroup=-1;
	private int selectedChild=-1;

	// limits the height of its content to the given maximum
	class FixedWidthFrameLayout extends FrameLayout
	{
		/**
		 * Maximum measured height in pixels; onStart passes 85% of the screen height.
		 */
		private int width;

		public FixedWidthFrameLayout(Context context, int width) {
			this(context);
			this.width = width;
		}

		public FixedWidthFrameLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Replaces the parent's height constraint with AT_MOST this cap, so content can be
			// shorter but never taller; the width spec passes through unchanged.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();

		animator = (ViewAnimator) View.inflate(this, R.layout.choose_selection, null);
		listView = (ExpandableListView) animator.findViewById(R.id.selection_expandable_listview);

		listView.setOnChildClickListener(this);
		listView.setOnGroupClickListener(this);
		listView.setOnGroupExpandListener(this);

		Resources.Theme currTheme = getTheme();

		TypedValue typedValue = new TypedValue();
		currTheme.resolveAttribute(R.attr.alertDialogTheme, typedValue, true);
		AppLog.logMessage("ChooseSelectionDialogActivity alertDialogTheme id "+typedValue.resourceId+" , "+typedValue.type+" , "+typedValue.data);

		AlertDialog.Builder builder=new AlertDialog.Builder(this);

		builder.setView(animator);
		// Falls back to the pick_one_title string when no dialog_title extra is given.
		String title= intent.hasExtra("dialog_title") ? intent.getStringExtra("dialog_title")
				    : getString(R.string.pick_one_title);

		// A missing or negative theme_id leaves theme null, so the stored widget theme is loaded
		// below; is_dark_theme defaults to false.
		if (intent.hasExtra("theme_id"))
		{
			int themeId = intent.getIntExtra("theme_id",-1);
			boolean isDarkTheme=false;
			if (intent.hasExtra("is_dark_theme"))
			{
				isDarkTheme = intent.getBooleanExtra("is_dark_theme", false);
			}

			if (themeId>=0)  theme=new WidgetTheme(themeId,isDarkTheme);
		}

		if (theme==null) theme=WidgetThemeLoader.loadTheme(getApplicationContext());

		builder.setTitle(title);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		builder.setOnDismissListener(this);

		defaultSelection=intent.getStringExtra("default_selection_string");

		// Builds the adapter from whatever CacheManager holds now; onStart rebuilds it when
		// loading ends if the cache was not loaded yet.
		restoreSelection();
		dialog=builder.create();

		// Applies the widget's style over the activity theme, with force set so its values replace
		// the ones already there.
		int loadThemeId=WidgetThemeLoader.getThemeResId(getApplicationContext(), theme.getThemeId(),theme.isDarkTheme());
		currTheme.applyStyle(loadThemeId, true);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Listens for both the finished and the failed broadcast before starting the load, so the
		// list is rebuilt whichever way loading ends.
		if (!CacheManager.loaded)
		{
			final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.talsanix.best.intent.data.load.finished");
			intentFilter.addAction("com.talsanix.best.intent.data.load.failed");
			BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Unregisters on the first broadcast, so each registration triggers only one
					// rebuild.
					broadcastManager.unregisterReceiver(this);
					// A fresh adapter, with the preselected entry found again in the loaded lists.
					restoreSelection();
				}
			};
			broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
			CacheManager.startLoad(this, false, false);
		}
		// Sizing and restyling run only when the dialog is not already showing, so the decor
		// children are wrapped once per show.
		if (!dialog.isShowing())
		{
			dialog.show();

			Display display = getWindowManager().getDefaultDisplay();
			Point size=new Point();
			DisplayMetrics metrics=new DisplayMetrics();
			display.getSize(size);
			display.getMetrics(metrics);
			WindowManager.LayoutParams params=new WindowManager.LayoutParams();
			params.copyFrom(dialog.getWindow().getAttributes());

			// Width is the screen width less 64 dp, for example 1080 px at density 3.0 gives 1080
			// - 192 = 888 px. Height is 85% of the screen height, for example 1920 px gives 1632
			// px, and it later becomes the content cap.
			int width = (int)(size.x - 64.0 * metrics.density);
			int height = (int)(size.y * 0.85);

			AppLog.logMessage("Screen size la ======= "+dialog.getWindow().getClass()+" , "+params.getClass()+" , "+size.x+" , "+size.y+" , "+width+" , "+params.horizontalMargin+" , "+params.verticalMargin+" , "+params.width+" , "+params.height);

			View layout = (View) animator.getParent().getParent().getParent();
			AppLog.logMessage("Layout "+layout+" , "+dialog.getWindow().getDecorView()+" , "+animator.getParent()+" , "+layout.getParent()+" , "+layout.getParent().getParent()+" , "+layout.getParent().getParent().getParent());

			Resources.Theme currTheme = getTheme();

			params.width=width;
			// Fixed width with WRAP_CONTENT height; the height limit comes from
			// FixedWidthFrameLayout below, not from the window.
			params.height=WindowManager.LayoutParams.WRAP_CONTENT;

			dialog.getWindow().setAttributes(params);

			TypedValue typedValue = new TypedValue();
			// The theme's colorAccent value tints the Cancel button text.
			currTheme.resolveAttribute(R.attr.colorAccent, typedValue, true);
			AppLog.logMessage("ChooseSelectionDialogActivity alertDialogTheme id "+typedValue.resourceId+" , "+typedValue.type+" , "+typedValue.data+" , "+dialog.getWindow().getAttributes().horizontalMargin+" , "+dialog.getWindow().getAttributes().horizontalWeight);
			Button b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			b.setTextColor(typedValue.data);


			// set color of text
			int titleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
			TextView titleView = (TextView) dialog.findViewById(titleId);

			ViewGroup root=(ViewGroup)dialog.getWindow().getDecorView();
			// Dark themes get white title text on the dark window background, light themes black
			// text on the light one.
			if (theme.isDarkTheme())
			{
				titleView.setTextColor(Color.WHITE);
				root.setBackgroundColor(getResources().getColor(R.color.window_background_dark));
			}
			else
			{
				titleView.setTextColor(Color.BLACK);
				root.setBackgroundColor(getResources().getColor(R.color.window_background_light));
			}

			FrameLayout frameLayout=new FixedWidthFrameLayout(this, height);
			// move everything in current container to new container with fixed height

			for (int i=0, count=root.getChildCount();i<count;i++)
			{
				// Always takes index 0 because each removal shifts the remaining children down;
				// count is read once before the loop, so every original child is moved.
				View childView=root.getChildAt(0);
				root.removeView(childView);
				frameLayout.addView(childView);
			}

			root.addView(frameLayout);
			// Clears the decor view's padding around the new wrapper.
			root.setPadding(0,0,0,0);

		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Any dismissal ends the activity, unless finish is already under way, as it is after a
		// child click or Cancel.
		if (!isFinishing()) finish();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Dismissing here fires onDismiss, which finishes the activity, so leaving the screen ends
		// the chooser.
		if (dialog.isShowing())
		{
			dialog.dismiss();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog = null;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		// The adapter builds a new Selection holding the chosen item's id; it is null only for a
		// group position past 3.
		Selection selection=(Selection) adapter.getChild(groupPosition, childPosition);

		if (selection!=null)
		{
			SelectionIntent selectionIntent=new SelectionIntent();
			selectionIntent.setSelection(selection);
			AppLog.logMessage("onChildClick "+selection.toJson()+" , "+selectionIntent);


			// ItemListAppWidgetConfigure reads this back with SelectionIntent.fromIntent.
			setResult(RESULT_OK, selectionIntent);

			finish();
			return true;
		}

		return false;
	}
	private class ViewHolder
	{
		public TextView title;
		public TextView preview;

	}
	/**
	 * Rebuilds the adapter from the cache and resets the preselection, so it can run again after
	 * loading ends without keeping old positions.
	 */
	public final void restoreSelection()
	{
		adapter=new SelectionAdapter(this);
		listView.setAdapter(adapter);

		selectedGroup=-1;
		selectedChild=-1;

		if (defaultSelection!=null)
		{
			Selection selection=Selection.fromJson(defaultSelection);
			// match by name
			String id= selection.getId();

			// categories, projects, labels, filters

			if (selection instanceof Selection.ItemSelection)
			{
				// ItemSelection maps to group 0 and the categories, matching getChild. The first
				// item whose id equals the stored id wins, and no match leaves selectedChild at
				// -1.
				selectedGroup=0;
				for (int i=0;i<adapter.categories.size();i++)
				{
					if (adapter.categories.get(i).getId().equals(id))
					{
						selectedChild=i;
						break;
					}
				}
			}
			else
			if (selection instanceof Selection.ListSelection)
			{
				selectedGroup=1;
				for (int i=0;i<adapter.projects.size();i++)
				{
					if (adapter.projects.get(i).getId().equals(id))
					{
						selectedChild=i;
						break;
					}
				}
			}
			else
			if (selection instanceof Selection.FolderSelection)
			{
				selectedGroup=2;
				for (int i=0;i<adapter.labels.size();i++)
				{
					if (adapter.labels.get(i).getId().equals(id))
					{
						selectedChild=i;
						break;
					}
				}
			}
			else
			if (selection instanceof Selection.TagSelection)
			{
				selectedGroup=3;
				for (int i=0;i<adapter.filters.size();i++)
				{
					if (adapter.filters.get(i).getId().equals(id))
					{
						selectedChild=i;
						break;
					}
				}
			}
		}

		// Both must have matched. The group is expanded first because a child has a flat list
		// position only while its group is open.
		if (selectedGroup!=-1 && selectedChild!=-1)
		{
			listView.expandGroup(selectedGroup);
			listView.setSelectedChild(selectedGroup, selectedChild, false);

			int flatPosition=listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(selectedGroup, selectedChild));
			listView.setItemChecked(flatPosition, true);
		}

		// Switches the animator to its list view child if another child is displayed.
		for (int i=0;i<animator.getChildCount();i++)
		{
			View childView=animator.getChildAt(i);
			if (childView.getId()==R.id.selection_expandable_listview && i!=animator.getDisplayedChild())
			{
				animator.setDisplayedChild(i);
			}
		}


	}

	@Override
	public void onGroupExpand(int groupPosition)
	{
		// Expanding the preselected group checks its child again, since flat positions shift as
		// groups open and close.
		if (selectedGroup == groupPosition && selectedChild != -1)
		{
			int flatPosition = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, selectedChild));
			listView.setItemChecked(flatPosition, true);
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning false lets the list expand or collapse the group as usual.
		return false;
	}

	/**
	 * Four fixed groups in the order categories, projects, labels, filters, each with the matching
	 * CacheManager list as its children; collapsed group headers show a preview of the titles.
	 */
	private class SelectionAdapter extends BaseExpandableListAdapter
	{
		private Context context;
		private LayoutInflater inflater;
		/**
		 * This order must match the group numbers used in getChildrenCount, getGroup, getChild and
		 * restoreSelection.
		 */
		private String[] groupTitles={
				getString(R.string.categories_selection),
				getString(R.string.projects_selection),
				getString(R.string.labels_selection),
				getString(R.string.filters_selection)
		};

		private List<Category> categories=new ArrayList<>();
		private List<Project> projects=new ArrayList<>();
		private List<Label> labels=new ArrayList<>();
		private List<Filter> filters=new ArrayList<>();


		public SelectionAdapter(Context _context)
		{
			context=_context;
			inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Fills the lists on construction, so each restoreSelection sees the cache's current
			// contents.
			reload();
		}

		/**
		 * Every element must be a BaseItem. Previews show titles, while selections use ids.
		 */
		public final List<String> toNames(List list)
		{
			List<String> names=new ArrayList<>();
			for (BaseItem item : (List<BaseItem>)list)
			{
				names.add(item.getTitle());
			}
			return names;
		}

		public void reload()
		{
			AppLog.logMessage("ChooseSelectionDialogActivity inflateLayout");

			CacheManager cacheManager=CacheManager.getInstance();

			// Replaces the empty default lists with the lists CacheManager returns.
			categories=cacheManager.getCategories();
			projects=cacheManager.getProjects();
			labels=cacheManager.getLabels();
			filters=cacheManager.getFilters();
		}

		public final String joinNames(Collection<String> names)
		{
			StringBuilder stringBuilder=new StringBuilder();
			// For example Home, Work, Misc gives "Home, Work, Misc"; if the limit stops after two
			// of the three names, the result is the first two joined, followed by "..".
			int joined=0;

			for (String name : names)
			{
				joined++;
				stringBuilder.append(name);
				stringBuilder.append(", ");
				// Stops once the text passes 150 characters, but only after the whole current name
				// is added, so the result can run past 150.
				if (stringBuilder.length()>150) break;
			}

			// Drops the trailing separator; with no names the builder stays empty and the result
			// is the empty string.
			if (stringBuilder.length()>2)
			{
				stringBuilder.delete(stringBuilder.length()-2,stringBuilder.length());
			}

			// Only when names were left out.
			if (joined<names.size())   stringBuilder.append("..");

			return stringBuilder.toString();
		}



		@Override
		public int getGroupCount() {
			return groupTitles.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupPosition==0) return categories.size();
			else if (groupPosition==1)  return projects.size();
			else if (groupPosition==2) return labels.size();
			else if (groupPosition==3) return filters.size();
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Returns the Selection subclass for the group, not data from it; any other position
			// gives the empty string.
			if (groupPosition==0) return Selection.ItemSelection.class;
			else if (groupPosition==1)  return Selection.ListSelection.class;
			else if (groupPosition==2) return Selection.FolderSelection.class;
			else if (groupPosition==3) return Selection.TagSelection.class;

			return "";
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			if (groupPosition==0) return new Selection.ItemSelection(categories.get(childPosition).getId());
			else if (groupPosition==1)  return new Selection.ListSelection(projects.get(childPosition).getId());
			else if (groupPosition==2) return new Selection.FolderSelection(labels.get(childPosition).getId());
			else if (groupPosition==3) return new Selection.TagSelection(filters.get(childPosition).getId());

			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group and child ids are their positions.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			View gview=inflater.inflate(R.layout.expandable_list_item_with_preview, parent, false);

			ViewHolder viewHolder=new ViewHolder();
			viewHolder.title=(TextView) gview.findViewById(R.id.text);

			// Only a newly inflated view gets its preview set and its holder tagged; a recycled
			// view brings back the holder tagged on it earlier.
			if (convertView==null)
			{
				viewHolder.preview=(TextView) gview.findViewById(R.id.preview);
				gview.setTag(viewHolder);
				convertView=gview;
			}
			else
			{
				viewHolder=(ViewHolder)convertView.getTag();
			}

			String title=groupTitles[groupPosition];

			viewHolder.title.setText(title);

			List<String> names=new ArrayList<>();

			if (groupPosition==0) names=toNames(categories);
			else if (groupPosition==1)  names=toNames(projects);
			else if (groupPosition==2)  names=toNames(labels);
			else if (groupPosition==3)  names=toNames(filters);

			String preview=joinNames(names);

			// The preview shows only on a collapsed group with at least one title; an expanded
			// group shows its children instead.
			if (!isExpanded && preview.length()>0)
			{
				viewHolder.preview.setText(preview);
				viewHolder.preview.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.preview.setVisibility(View.GONE);
			}


			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			View cview;
			ViewHolder viewHolder;

			// Reuses a recycled row and its tagged holder, and inflates a new row only when
			// convertView is null.
			if (convertView==null)
			{
				cview = inflater.inflate(R.layout.expandable_list_item, parent, false);
				viewHolder=new ViewHolder();
				viewHolder.title=(TextView) cview.findViewById(R.id.text);
				cview.setTag(viewHolder);
			}
			else
			{
				cview=convertView;
				viewHolder=(ViewHolder)convertView.getTag();
			}

			String title=null;

			if (groupPosition==0) title=categories.get(childPosition).getTitle();
			else if (groupPosition==1) title=projects.get(childPosition).getTitle();
			else if (groupPosition==2) title=labels.get(childPosition).getTitle();
			else if (groupPosition==3) title=filters.get(childPosition).getTitle();

			// For an unknown group the row keeps its previous text.
			if (title!=null) viewHolder.title.setText(title);

			return cview;
		}


		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}
	}
}
