/*
 * Shows a collapsible FAQ in which each question in groups heads a group whose child is its
 * answer, loaded from string resources; the last group lists links to other screens. onCreate
 * builds groupData from groups, calls defineStrings to load the answers into fields and then
 * insertingTheStrings to build childData from them. Both lists go to a
 * SimpleExpandableListAdapter, which pairs group i with child list i. A child-click listener maps
 * fixed group and child positions to prepared intents, so groups, childData and qOther must stay
 * in the same order as those positions. The action bar offers back, settings and a share intent
 * carrying the store link.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ShareActionProvider;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class help extends Activity{
    private Intent intentMain;
    /**
     * Opens mainHelp. It is started both from the Technical issue answer (group 27) and from the
     * Contact us link in the Other group.
     */
    private Intent intentContact;

    //ExpandableListView properties
    private ExpandableListView elvMain;
    /**
     * Created in onCreate and also read by the getGroupText and getChildText helpers.
     */
    private SimpleExpandableListAdapter adapter;
    /**
     * One map per question, in the same order as groups.
     */
    private ArrayList<Map<String,String>> groupData;
    /**
     * Holds one inner list per group; the index of an inner list must equal the index of its group
     * in groupData.
     */
    private ArrayList<ArrayList<Map<String,String>>> childData;
    /**
     * Scratch reference: each block in insertingTheStrings points it at a new list before adding
     * that list to childData.
     */
    private ArrayList<Map<String,String>> childDataItem;
    /**
     * Scratch reference reused while both lists are built. A new HashMap is created for every row,
     * so each row keeps its own text even though this field ends up pointing at the last row.
     */
    private Map<String,String> map;
    /**
     * 29 questions at positions 0 to 28. Their order must match the child lists added in
     * insertingTheStrings and the positions tested in the click listener: "Technical issue" is 27
     * and "Other" is 28.
     */
    private String[] groups = new String[]{
            "How to use the app",
            "In short what I can do using this app",
            "Benefits of Full Life",
            "Is the app free?",
            "Uploading a photo",
            "Adding to My list",
            "Find people using the 'Search Button'",
            "Find people using the 'Voice Search Button'",
            "Sending meeting offer",
            "Accepting meeting offer",
            "Stop receiving requests(notifications)",
            "Receiving and Accepting more than one meeting offers",
            "Rejecting meeting offer",
            "Going to the meeting place",
            "Sending messages",
            "Finishing activity",
            "Rating companions",
            "User status",
            "Notification sound on/off",
            "Changing personal information",
            "Reporting spam",
            "Forgot password",
            "Blocked account",
            "Checking profile: rating, experience, personal information",
            "Changing or deleting your profile photo",
            "Sharing your activity with friends",
            "Location services(gps...)",
            "Technical issue",
            "Other"
    };
    //Doc
    private String qHowUse;
    private String qWhatDo;
    private String qBenefits;
    private String qIsFree;
    private String qUpload;
    private String qWatchList;
    private String qSearch;
    private String qVSearch;
    private String qSendReq;
    private String qAccReq;
    private String qAccMore;
    private String qRejReq;
    private String qRecReq;
    private String qStopRec;
    private String qSendOffer;
    private String qRecOffer;
    private String qMeetPlace;
    private String qSendMes;
    private String qFinAct;
    private String qRate;
    private String qActState;
    private String qUserStatus;
    private String qNotifSound;
    private String qPersInfo;
    private String qSpam;
    private String qForgot;
    private String qBlock;
    private String qCheckProf;
    private String qChangePhoto;
    private String qShareAct;
    private String qLocServ;
    private String qTechIssue;

    //Other
    private String[] qOther = new String[]{"Settings","Terms of use","Privacy Policy","About Full Life","Feedback","Contact us"};
    /**
     * One prepared intent per destination, all created in onCreate before any click can use them.
     */
    private Intent intentSettings,intentTerms,intentPrivacy,intentAbout,intentFeedBack,intentIntroVideo;
    private String email;
    private String password;
    private int error;
    private String appPackageName;           //Stringul ce va deveni URL-ul catre googlePlay
    private ShareActionProvider mShareActionProvider; //ShareActionProvider pentru share intent

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_quests);

        // These intents are built before the list is wired up, so the click listener never sees a
        // null intent.
        intentMain = new Intent(this,dashBoard.class);
        intentContact = new Intent(this,mainHelp.class);
        intentSettings = new Intent(this,settings.class);
        intentTerms = new Intent(this,terms.class);
        intentPrivacy = new Intent(this,policy.class);
        intentAbout = new Intent(this,about.class);
        intentFeedBack = new Intent(this,feedback.class);
        intentIntroVideo = new Intent(this,introduction.class);

        //Getting the userDetails from the locally stored sharedPreferences
        SharedPreferences sPref = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        // Missing keys fall back to empty strings.
        password = sPref.getString("password", "");
        email = sPref.getString("email", "");

        //package declaration for SHARE INTENT
        appPackageName = getApplicationContext().getPackageName();

        //action bar settings
        getActionBar().setTitle("Back");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        // array list for group
        groupData = new ArrayList<>();

        // Each question becomes a one-entry map keyed "groupName", the key that groupFrom later
        // binds to the row's text1 view.
        for (String group : groups) {
            // create group map
            map = new HashMap<>();

            // populate group map
            map.put("groupName", group);

            // put group map into group list
            groupData.add(map);
        }

        // Must run before insertingTheStrings, which copies these fields into the child rows;
        // called afterwards, the rows would hold null text.
        defineStrings();

        // string array for group map's key
        String groupFrom[] = new String[] { "groupName" };
        // int array for group map's key
        int groupTo[] = new int[] { android.R.id.text1 };
        // Builds childData with exactly one list per group, in group order, so the adapter finds a
        // child list at every group position.
        insertingTheStrings();

        // string array for child map's key
        String childFrom[] = new String[] { "childName" };
        // int array for child map's key
        int childTo[] = new int[] { android.R.id.text1 };

        //Instantiate SimpleExpandableListAdapter
        adapter = new SimpleExpandableListAdapter(
                this,
                groupData,
                android.R.layout.simple_expandable_list_item_1,
                groupFrom,
                groupTo,
                childData,
                android.R.layout.simple_list_item_1,
                childFrom,
                childTo);
        // The adapter above puts each group map's "groupName" and each child map's "childName"
        // into text1 of the stock layouts. With 29 groups and 29 child lists, the positions line
        // up one to one.
        elvMain = (ExpandableListView) findViewById(R.id.lvExp);
        elvMain.setAdapter(adapter);
        elvMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Positions are absolute indexes into groups, so inserting or moving a question
                // changes which entry opens a screen. Group 27 has only its answer row at child 0,
                // which opens the contact screen; answers in other groups do nothing when tapped.
                if(groupPosition==27 && childPosition==0){
                    startActivity(intentContact);
                }else if(groupPosition==28){
                    // childPosition follows the order of qOther; the default case matches no row,
                    // since the Other group has exactly six children.
                    switch(childPosition){
                        case 0: startActivity(intentSettings); break;
                        case 1: startActivity(intentTerms); break;
                        case 2: startActivity(intentPrivacy); break;
                        case 3: startActivity(intentAbout); break;
                        case 4: startActivity(intentFeedBack); break;
                        case 5: startActivity(intentContact); break;
                        default:break;
                    }
                }
                // Returning false reports the click as not consumed, so the list's default
                // child-click handling still runs after the screen is started.
                return false;
            }
        });
    }

    //ShareActionProvider
    //Returns an share intent
    private Intent getDefaultShareIntent() {
        //creating the intent to send a text message containing the URL to the google play store
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Plain text: share_text followed by the store address ending in this app's package name.
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text)+Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        intent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.app_name));
        return intent;
    }

    /**
     * Called from the layout by the view that offers the introduction and opens the introduction
     * screen.
     */
    public void onIntro(View view){
        startActivity(intentIntroVideo);
    }

    /***********************************MENU BUTTONS***************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);

        //Setting a ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_share);
        // The help menu must define menu_share with a ShareActionProvider; otherwise the next call
        // fails on a null reference.
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();

        mShareActionProvider.setShareIntent(getDefaultShareIntent());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Built on every selection but started only for the settings item.
        Intent settingsIntent = new Intent(help.this, settings.class);
        switch (item.getItemId()) {
            //add BACK action
            case android.R.id.home:
                onBackPressed();
                break;
            //settings
            case R.id.action_settings:
                startActivity(settingsIntent);
                break;
            default:
                break;
        }
        // The superclass is still called after home or settings is handled, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**********************************************************LOGIC*************************************************************************************/

    //Method to check if app is connected to the internet
    public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A missing active network and a network that is not yet connected both return false.
        if (networkInfo != null && networkInfo.isConnected())
                return true;
        else return false;
    }

    /**************************DEFINING STRINGS****************************************************************/
    private void defineStrings(){
        // Loads every answer from string resources into its field. Fields pair with questions by
        // content rather than by name: qTechIssue, for example, reads q_contact_us and answers
        // "Technical issue".
        qHowUse = getResources().getString(R.string.q_how_use);
        qWhatDo = getResources().getString(R.string.q_what_do);
        qBenefits = getResources().getString(R.string.q_benefits);
        qIsFree = getResources().getString(R.string.q_is_free);
        qUpload = getResources().getString(R.string.q_upload);
        qWatchList = getResources().getString(R.string.q_watch_list);
        qSendReq = getResources().getString(R.string.q_send_req);
        qAccReq = getResources().getString(R.string.q_acc_req);
        qAccMore = getResources().getString(R.string.q_acc_rec_more);
        qRecReq = getResources().getString(R.string.q_rec_req);
        qStopRec = getResources().getString(R.string.q_stop_rec);
        qRejReq = getResources().getString(R.string.q_rej_req);
        qSendOffer = getResources().getString(R.string.q_send_offer);
        qRecOffer = getResources().getString(R.string.q_rec_offer);
        qMeetPlace = getResources().getString(R.string.q_meet_place);
        qSendMes = getResources().getString(R.string.q_send_mess);
        qFinAct = getResources().getString(R.string.q_finish);
        qRate = getResources().getString(R.string.q_rate);
        qActState = getResources().getString(R.string.q_act_status);
        qUserStatus = getResources().getString(R.string.q_user_status);
        qNotifSound = getResources().getString(R.string.q_not_sound);
        qPersInfo = getResources().getString(R.string.q_change_info);
        qSpam = getResources().getString(R.string.q_report_spam);
        qForgot = getResources().getString(R.string.q_forgot_pass);
        qBlock = getResources().getString(R.string.q_block_account);
        qCheckProf = getResources().getString(R.string.q_check_prof);
        qChangePhoto = getResources().getString(R.string.q_change_photo);
        qLocServ = getResources().getString(R.string.q_loc);
        qSearch = getResources().getString(R.string.q_search);
        qVSearch = getResources().getString(R.string.q_v_search);
        qShareAct = getResources().getString(R.string.q_share);
        qTechIssue = getResources().getString(R.string.q_contact_us);
    }

    //Builds one child list per group, in the same order as the groups array
    private void insertingTheStrings(){
        //creating the object which contains all child elements
        childData = new ArrayList<>();

        //How to use the app
        childDataItem = new ArrayList<>();
        // Each ordinary question gets a list holding one row: a map whose "childName" is its
        // answer text.
        map = new HashMap<>();
        map.put("childName",qHowUse);
        childDataItem.add(map);
        childData.add(childDataItem);

        //In short
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qWhatDo);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Benefits
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qBenefits);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Is the app...
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qIsFree);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Uploading a photo
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qUpload);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Adding to List
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qWatchList);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Find people using search button
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qSearch);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Find people using voice recognition search
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qVSearch);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Sending a request w/ offer
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        // Position 8, under "Sending meeting offer", whose answer lives in qSendReq.
        map.put("childName",qSendReq);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Accepting a request
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qAccReq);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Stop receiving request notifications
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        // Position 10, "Stop receiving requests". This block comes before qAccMore to follow the
        // order of groups, even though the fields were loaded in a different order.
        map.put("childName",qStopRec);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Accepting more than one request and receiving requests after
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        // Position 11, "Receiving and Accepting more than one meeting offers".
        map.put("childName",qAccMore);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Rejecting a request
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qRejReq);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Arriving at the meeting place
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qMeetPlace);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Sending messages
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qSendMes);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Finishing the request
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qFinAct);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Rating
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qRate);
        childDataItem.add(map);
        childData.add(childDataItem);

        //User status
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qUserStatus);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Notification sound
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qNotifSound);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Changing personal information
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qPersInfo);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Reporting spam
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qSpam);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Forgot password
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qForgot);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Blocked account
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qBlock);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Checking the profile
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qCheckProf);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Changing the profile photo
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qChangePhoto);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Sharing the activity
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qShareAct);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Location services(GPS)
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        map.put("childName",qLocServ);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Technical issues
        childDataItem = new ArrayList<>();
        map = new HashMap<>();
        // Position 27; its single row is the one the click listener turns into the contact screen.
        map.put("childName",qTechIssue);
        childDataItem.add(map);
        childData.add(childDataItem);

        //Other
        childDataItem = new ArrayList<>();
        // Position 28 gets one row per qOther label instead of a single answer, giving the six
        // links that the click listener handles by child index.
        for(String qOtherItems : qOther){
            map = new HashMap<>();
            map.put("childName",qOtherItems);
            childDataItem.add(map);
        }
        // Added last, so it lands at index 28 and matches the last entry of groups.
        childData.add(childDataItem);
    }

    //Simple method to get group's text based on position in group array
    private String getGroupText(int groupPos) {
        // Reads a group's label back through the adapter, which hands out the maps stored in
        // groupData; the cast relies on every group item being a String map keyed "groupName".
        return ((Map<String, String>) adapter.getGroup(groupPos)).get("groupName");
    }

    //Simple method to get selected child's text based on position in the child's array
    private String getChildText(int groupPos, int childPos) {
        // Same for a child row; groupPos and childPos must be within the adapter's lists.
        return ((Map<String, String>) adapter.getChild(groupPos, childPos)).get("childName");
    }

    //Simple method to get group-child text based on their possition values
    private String getGroupChildText(int groupPos, int childPos) {
        // Joins the two labels with one space. For example, group 3 child 0 gives "Is the app
        // free?" followed by that answer's text.
        return getGroupText(groupPos) + " " + getChildText(groupPos, childPos);
    }
}
