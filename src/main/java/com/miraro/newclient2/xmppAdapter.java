/*
 * RecyclerView adapter over a list of maps in which "mytext" holds a row such as "i:hello" or
 * "o:hi" and "oid" optionally names the other user's photo. getItemViewType sorts each row as
 * mine, theirs or a hidden delivered receipt. onCreateViewHolder builds the bubble style once per
 * holder, and onBindViewHolder fills only the text and, for the other user's rows, the photo. The
 * adapter is also the list's touch listener: a GestureDetector picks out single taps, and
 * onInterceptTouchEvent reports the row under each tap. Photos come first from a cacheFile memory
 * cache and otherwise from files in imageDir.
 */
package com.miraro.newclient2;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

// the chat bubbles of xmpp: "i:..." rows are mine, "o:..." rows are the other user's
public class xmppAdapter extends RecyclerView.Adapter<xmppAdapter.ViewHolder>
implements RecyclerView.OnItemTouchListener{

	private static final int TYPE_MINE = 0;
	private static final int TYPE_THEIRS = 1;
	// a delivered receipt is kept in the list but never shown
	private static final int TYPE_HIDDEN = 2;

	public static class ViewHolder extends RecyclerView.ViewHolder {
		protected LinearLayout llItem;
		protected TextView tvText;
		protected ImageView ivPhoto;

		public ViewHolder(View itemView) {
			super(itemView);

			llItem=(LinearLayout)itemView.findViewById(R.id.xmppItemLayout);
			tvText=(TextView)itemView.findViewById(R.id.xmppItemText);
			ivPhoto=(ImageView)itemView.findViewById(R.id.xmppItemPhoto);
		}

	}

	/**
	 * A null dataset leaves this empty list, so getItemCount returns 0; a non-null list is kept
	 * itself, not copied.
	 */
	private ArrayList<Map<String, Object>> mDataset=new ArrayList<Map<String, Object>>();
	private Context ctx;
	private cacheFile CacheFile = new cacheFile();
	private String deliveredText;

	private OnItemClickListener mListener;
	private GestureDetector mGestureDetector;

	public interface OnItemClickListener{
		public void onItemClick(View view, int position);
	}

	public xmppAdapter(ArrayList<Map<String, Object>> dataset, Context c,
			OnItemClickListener listener) {
		if (dataset!=null){
			mDataset=dataset;
		}
		ctx=c;
		// The delivered text is read once here and compared against every "o:" row in
		// getItemViewType.
		deliveredText=c.getResources().getString(R.string.mess_delivered);

		mListener = listener;

		mGestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Returning true from onSingleTapUp makes onTouchEvent report only the lifting of
				// a finger that ends a single tap; scrolls and long presses are not reported.
				return true;
			}
		});

	}

	@Override
	public int getItemViewType(int position) {
		String myText = getText(position);
		// The "i:" test comes first, so one of my own messages whose text equals the delivered
		// text is still shown.
		if (myText.startsWith("i:")){
			return TYPE_MINE;
		}
		// The split limit of 2 keeps any colons inside the message, so "o:12:30" compares "12:30".
		if (myText.startsWith("o:") && myText.split(":",2)[1].equals(deliveredText)){
			return TYPE_HIDDEN;
		}
		return TYPE_THEIRS;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// The hidden row is a zero-height, GONE view. The ViewHolder constructor finds none of its
		// children there, so its fields are null, and onBindViewHolder checks for that.
		if (viewType==TYPE_HIDDEN){
			// an empty row of no height
			View empty=new View(parent.getContext());
			empty.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
			empty.setVisibility(View.GONE);
			return new ViewHolder(empty);
		}

		View v=LayoutInflater.from(parent.getContext()).inflate(R.layout.xmppitem, parent, false);

		ViewHolder vh=new ViewHolder(v);

		// mine on the right, theirs on the left, in different colours
		float radius=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				12.f, ctx.getResources().getDisplayMetrics());
		GradientDrawable bubble=new GradientDrawable();
		bubble.setCornerRadius(radius);

		if (viewType==TYPE_MINE){
			vh.llItem.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
			bubble.setColor(ctx.getResources().getColor(R.color.s_color_light));
			// The view type is fixed for each holder, so hiding the photo here lasts as long as
			// the holder does.
			vh.ivPhoto.setVisibility(View.GONE);
		}else{
			vh.llItem.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
			bubble.setColor(0xFFEEEEEE);
		}
		// Each holder gets its own GradientDrawable, so bubbles never share drawable state.
		vh.tvText.setBackgroundDrawable(bubble);

		return vh;

	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		if (holder.tvText==null){
			// a hidden delivered receipt
			return;
		}

		String myText = getText(position);
		String[] parts = myText.split(":",2);
		// Text without an "i" or "o" prefix is shown whole.
		if (parts.length==2 && (parts[0].equals("i") || parts[0].equals("o"))){
			holder.tvText.setText(parts[1]);
		}else{
			holder.tvText.setText(myText);
		}

		if (getItemViewType(position)==TYPE_THEIRS){
			// the other user's photo, when it has been downloaded
			Object oid = mDataset.get(position).get("oid");
			Bitmap photo = null;
			if (oid!=null){
				photo = loadImageFromStorage(oid.toString());
			}
			if (photo!=null){
				holder.ivPhoto.setImageBitmap(photo);
				holder.ivPhoto.setVisibility(View.VISIBLE);
			}else{
				holder.ivPhoto.setVisibility(View.GONE);
			}
		}

	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	// intercept single taps on a row and report them to the listener
	@Override
	public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {

		View childView = view.findChildViewUnder(e.getX(), e.getY());

		if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)){
			// getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) while the list is
			// changing, and the listener receives that value as it is.
			mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
			return true;
		}
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

	}

	private String getText(int position) {
		// A map without "mytext" counts as "", which getItemViewType treats as the other user's
		// row.
		Object myText = mDataset.get(position).get("mytext");
		if (myText==null){
			return "";
		}
		return myText.toString();
	}

	// load the image for an id from the memory cache, else from imageDir/<id>.jpg
	private Bitmap loadImageFromStorage(String idString) {

		Bitmap lruImage= CacheFile.getBitmapFromMemCache(idString);

		if (lruImage==null){
			ContextWrapper cw = new ContextWrapper(ctx);
			// getDir creates the private directory if it is missing; on disk its name carries the
			// platform's "app_" prefix.
			File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
			FileInputStream fis = null;
			try {
				File f = new File(directory, idString+".jpg");
				fis = new FileInputStream(f);
				// decodeStream returns null for a file it cannot decode. Only decoded bitmaps are
				// cached, so a bad file is read again on every bind.
				Bitmap b = BitmapFactory.decodeStream(fis);
				if (b!=null){
					CacheFile.addBitmapToMemoryCache(idString, b);
				}
				lruImage=b;
			}catch (FileNotFoundException e){
				// A missing file means no photo, and onBindViewHolder hides the image view.
				lruImage=null;
			}finally{
				try{if(fis!=null)fis.close();}catch(Exception squish){}
			}
		}

		return lruImage;
	}

}
