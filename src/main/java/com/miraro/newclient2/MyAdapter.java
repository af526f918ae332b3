package com.miraro.newclient2;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>
implements RecyclerView.OnItemTouchListener{
	
	public static class ViewHolder extends RecyclerView.ViewHolder {
		protected TextView tvMy, tvName, tvSurname, tvNameSurname, tvAge,
		tvId, tvIsTotal, tvWant, tvEmail, tvKm, tvAlso;
		protected ImageView itemPhoto, onOffLine;
		protected RatingBar rb;
		
		public ViewHolder(View itemView) {
			super(itemView);
			
			tvMy=(TextView)itemView.findViewById(R.id.tv_all_users);
			tvName=(TextView)itemView.findViewById(R.id.itemtvName);
			tvSurname=(TextView)itemView.findViewById(R.id.itemtvSurname);
			tvNameSurname=(TextView)itemView.findViewById(R.id.itemtvNameSurname);
			tvAge=(TextView)itemView.findViewById(R.id.itemtvAge);
			tvId=(TextView)itemView.findViewById(R.id.itemid2);
			tvIsTotal=(TextView)itemView.findViewById(R.id.tvIsTotal);
			tvWant=(TextView)itemView.findViewById(R.id.idWant);
			tvEmail=(TextView)itemView.findViewById(R.id.itememail);
			tvKm=(TextView)itemView.findViewById(R.id.tvKm);
			tvAlso=(TextView)itemView.findViewById(R.id.idAlsoLikes);
			
			itemPhoto=(ImageView)itemView.findViewById(R.id.itemphoto);
			onOffLine=(ImageView)itemView.findViewById(R.id.imageViewOnlineAway);
			rb=(RatingBar)itemView.findViewById(R.id.ratingBar11);
			setTvTypeFace();
		}
		
		private void setTvTypeFace(){
			Typeface robotoRegular=Typeface.createFromAsset(ctx.getAssets(),"fonts/Roboto-Regular.ttf");
			Typeface robotoMedium=Typeface.createFromAsset(ctx.getAssets(),"fonts/Roboto-Medium.ttf");
			
			tvName.setTypeface(robotoRegular);
			tvSurname.setTypeface(robotoRegular);
			tvNameSurname.setTypeface(robotoMedium);
			tvAge.setTypeface(robotoRegular);
			tvId.setTypeface(robotoRegular);
			tvIsTotal.setTypeface(robotoRegular);
			tvWant.setTypeface(robotoRegular);
			tvEmail.setTypeface(robotoRegular);
			tvKm.setTypeface(robotoRegular);		
		}
				
	}
	private ArrayList<Map<String, Object>> mDataset=new ArrayList<Map<String, Object>>();
	private static Context ctx;
	private cacheFile CacheFile = new cacheFile();
	private Boolean my1=true, my2=true;
	private int sId1=0,sId2=0;
	private Boolean isFirstItem=true;
		
	private OnItemClickListener mListener;	
	private GestureDetector mGestureDetector;	
	
	public interface OnItemClickListener{
		public void onItemClick(View view , int position, String id, String name, String km, 
				String isTotal, float rating, Boolean goOnProfile);
	}
	
	public MyAdapter(ArrayList<Map<String, Object>> dataset, Context c, 
			OnItemClickListener  listener) {
		mDataset=dataset;
		ctx=c.getApplicationContext();
		
		mListener = listener;
		
		mGestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		});
		
	}
	
	
	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v=LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_search_row, parent, false);
		
		ViewHolder vh=new ViewHolder(v);
		
		return vh;
		
	}
	
	// intercept single taps on a row and report them to the listener
	@Override
	public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
		
		View childView = view.findChildViewUnder(e.getX(), e.getY());
		String oId = "" ;
		String oName = "" ;
		String oSurname = "" ;
		String oKm = "" ;
		String oAge = "" ;
		
		String oIsTotal = "" ;
		Float oRating = 0.f ;
		String oNameSurname = "";
		Boolean goOnProfile=true;
		float widthDp=76.f;
		
		float profileAreaWidth= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				widthDp, ctx.getResources().getDisplayMetrics());
		
		if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)){
					
			oId= ((TextView)childView.findViewById(R.id.itemid2)).getText().toString();
			oName= ((TextView)childView.findViewById(R.id.itemtvName)).getText().toString();
			oSurname= ((TextView)childView.findViewById(R.id.itemtvSurname)).getText().toString();
			oKm= ((TextView)childView.findViewById(R.id.tvKm)).getText().toString();
			oAge= ((TextView)childView.findViewById(R.id.itemtvAge)).getText().toString();
			
			oIsTotal= ((TextView)childView.findViewById(R.id.tvIsTotal)).getText().toString();
		    oRating= ((RatingBar)childView.findViewById(R.id.ratingBar11)).getRating();
			
		    oNameSurname=oName+"  "+oAge;
		    		    					
			// a tap within the left area of the row goes to the profile
			if (profileAreaWidth>=e.getX()){
				goOnProfile=true;
				
			}else{
				goOnProfile=false;	
			}
			
			mListener.onItemClick(view, view.getChildPosition(childView), oId, oName,
					oKm, oIsTotal, oRating, goOnProfile);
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

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// - get element from your dataset at this position
		Map<String, Object> myData = mDataset.get(position);								
		int ratingsCount = (Integer) myData.get("ratings_count");
		String isTotal="";
		Object isTotalObject=myData.get("isTotal");
		if(isTotalObject!=null) isTotal = isTotalObject.toString();
		String ratingStr = myData.get("ratings").toString(); 
		String short_want = myData.get("short_searches").toString();
		String photoValue = myData.get("ids").toString();
		Boolean alsoLike = Boolean.valueOf(myData.get("also_likes").toString());
		int rowId = Integer.parseInt(myData.get("ids").toString());
		String genderOnlineValue = myData.get("gender-online").toString();
		
		String isMyString = myData.get("isMy").toString();
		int isMy = Integer.parseInt(isMyString);
		
		String[] parts = genderOnlineValue.split("-"); // String array, each element is text between dash
		String onlineValue = parts[1];
		String genderValue = parts[0];

		double doubleRating=Double.valueOf(ratingStr);
		float rating = (float) doubleRating;
								
		if (isMy==1 && my1){
			my1=false;
			sId1=rowId;
			
		}else if (isMy==2 && my2){
			my2=false;
			sId2=rowId;
		}
		
		// setup tvAlso textViewVisibility
		if (alsoLike 
				&&
			  !short_want.isEmpty() && short_want!=null 
			  && !short_want.matches("other")
			  && !short_want.matches("love") ){
			holder.tvAlso.setText("also likes "
					+short_want);
			holder.tvAlso.setVisibility(View.VISIBLE);
			holder.tvWant.setMaxLines(2);
		}else{
			holder.tvAlso.setVisibility(View.GONE);			
			holder.tvWant.setMaxLines(3);	
		}
		
		// a recycled holder drops the top padding it may have got as the first item
		holder.itemView.setPadding(0, 0, 0, 0);
		// search for "all" values matching sId1 or sId2
		if (rowId==sId1){		
			holder.tvMy.setVisibility(View.VISIBLE);
			holder.tvMy.setText(ctx.getResources().getString(R.string.list_users));

			// give padding value if first item in the card list
			if (isFirstItem){			
				holder.itemView.setPadding(0, 15, 0, 0);
			}
			
		}else if(rowId==sId2){
			holder.tvMy.setVisibility(View.VISIBLE);
			holder.tvMy.setText(ctx.getResources().getString(R.string.all_users));

			// give padding value if first item in the card list
			if (isFirstItem){			
				holder.itemView.setPadding(0, 15, 0, 0);
			}
			
		}else{		
			holder.tvMy.setVisibility(View.GONE);
		}
		
		// set textview isTotal, check firstly if tvisTotal has value on php
		// if tvisTotal has value then votes number is the total value
		// if not then votes is ratings_count
		String rateText="";
		if(rating==0){
			rateText="Not voted yet";
			
		}else if(ratingsCount>=1 && ( isTotal.isEmpty() || isTotalObject==null ) ) {
			rateText=ratingsCount + " votes";
			
		}else if(!isTotal.isEmpty() && isTotalObject!=null){
			rateText=isTotal;
		}
		
		// set photo image
		Bitmap newBitmap=loadImageFromStorage(photoValue);

		// if photo does not exist set male/female placeholder
		if (newBitmap!=null){
			holder.itemPhoto.setImageBitmap(newBitmap);
			holder.itemPhoto.setPadding(0, 0, 0, 0);
		}else if (genderValue.matches("m")) {
			holder.itemPhoto.setImageResource(R.drawable.user_male);
			holder.itemPhoto.setPadding(15, 15, 15, 15);
			
		}else if(genderValue.matches("f")) {
			holder.itemPhoto.setPadding(15, 15, 15, 15);
			holder.itemPhoto.setImageResource(R.drawable.user_female);
		}
		
		if (onlineValue.matches("2")) {
	         holder.onOffLine.setBackgroundResource(R.drawable.online_drawable);
		}else {
			holder.onOffLine.setBackgroundResource(R.drawable.offline_drawable);
		}
		
		holder.tvNameSurname.setText(myData.get("names").toString()
				+" "+
				myData.get("surnames").toString());
		holder.tvName.setText(myData.get("names").toString());
		holder.tvSurname.setText(myData.get("surnames").toString());
		holder.tvAge.setText(myData.get("ages").toString());
		holder.tvId.setText(myData.get("ids").toString());		
		holder.tvIsTotal.setText(rateText);
		holder.tvWant.setText(myData.get("searches").toString());
		holder.tvEmail.setText(myData.get("emails").toString());
		holder.tvKm.setText(myData.get("distance").toString());		
		holder.rb.setRating(rating);
		
		isFirstItem=false;
		
	}
		
	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	// load the image for an id from the memory cache, else from imageDir/<id>.jpg
	private Bitmap loadImageFromStorage(String idString) {
		
		ContextWrapper cw = new ContextWrapper(ctx);
		
		Bitmap lruImage= CacheFile.getBitmapFromMemCache(idString);
		
		if (lruImage==null){
		    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);	    
		    try {
		        File f = new File(directory, idString+".jpg");
		        FileInputStream fis = new FileInputStream(f);
		        Bitmap b = BitmapFactory.decodeStream(fis); 
		        try { fis.close(); } catch (Exception squish) { }
		       if (b!=null){ 
		    	   CacheFile.addBitmapToMemoryCache(idString, b);
		       }
		       lruImage=b;
		    }catch (FileNotFoundException e){
		    	lruImage=null;
		    }
		}else{
			// if already bitmap has value return it
			return lruImage;
		}
	    
	    return lruImage;
	}
	
	private Boolean checkImageExist(int idCheck) {
		
		ContextWrapper wrapper = new ContextWrapper(ctx);
		Boolean b;
		
	     try {
	        File exdirectory = wrapper.getDir("imageDir", Context.MODE_PRIVATE);
	        File exfile = new File(exdirectory,idCheck+".jpg");
	        Bitmap exImage = BitmapFactory.decodeStream(new FileInputStream(exfile));
	        if (exImage!=null){
	            b = true;	
	        }else{
	        	b = false;
	        }
	       
	     } catch(FileNotFoundException e){
	       
	     	b = false;
	     }
	     
	     return b;
	}
		
}
