/*
 * Lets the user pick one area from the rows of the local SQLite table area and passes it to
 * MainActivity. init copies every row into info_list, with idstr as id and name as name, and shows
 * the rows in a three-column vertical staggered grid. Tapping a cell shows a Snackbar whose action
 * looks the area up again by name and starts MainActivity with that idstr as the area extra. The
 * search box offers three fixed suggestions and only hides the keyboard on confirm.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.adapter.CenterOnly_RecyclerViewAdapter;
import com.drareren.net.helper.AreaHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CenterOnlyAreaActivity extends Activity implements View.OnClickListener {
    private ImageView iv_title_leftimg, iv_title_rightimg_one, iv_title_rightimg_two;
    private AutoCompleteTextView et_title_search;
    private TextView tv_title_features;
    private RecyclerView recyclerview_only_area;

    /**
     * Rows in table order, each with keys id and name; list positions match the adapter positions
     * that the click listener receives.
     */
    private List<Map<String, Object>> info_list;
    private Cursor cursor3;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_center_only_area);
        initView();
        //设置RecyclerView 布局
        recyclerview_only_area.setLayoutManager(new StaggeredGridLayoutManager(3,
                StaggeredGridLayoutManager.VERTICAL));
        // The grid layout manager is set before init attaches the adapter.
        init();

    }

    private void initView() {
        iv_title_leftimg = (ImageView) findViewById(R.id.iv_title_leftimg);
        et_title_search = (AutoCompleteTextView) findViewById(R.id.autocomplete_et_title_search);
        tv_title_features = (TextView) findViewById(R.id.tv_title_right_features);
        iv_title_rightimg_one = (ImageView) findViewById(R.id.iv_title_rightimg_one);
        iv_title_rightimg_two = (ImageView) findViewById(R.id.iv_title_rightimg_two);
        recyclerview_only_area= (RecyclerView) findViewById(R.id.recyclerview_center_only_area);
    }

    private void init() {
        //Title显示
        iv_title_leftimg.setVisibility(View.VISIBLE);
        tv_title_features.setVisibility(View.VISIBLE);
        tv_title_features.setText("确定");
        iv_title_rightimg_one.setVisibility(View.GONE);
        iv_title_rightimg_two.setVisibility(View.GONE);
        iv_title_leftimg.setOnClickListener(this);
        tv_title_features.setOnClickListener(this);

        //搜索框设置
        String[] str={"abc", "abcd","bcd"};//这里显示的提示文字
        // Suggestions come from this fixed three-item array, not from the area table.
        ArrayAdapter<String> textview_adapter = new ArrayAdapter<String>(CenterOnlyAreaActivity.this,R.layout.item_autocomplete_textview_onlyarea_search, str);
        et_title_search.setAdapter(textview_adapter);
        et_title_search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // With focusable false the field cannot take focus, so it accepts no typing unless
        // focusability is turned back on.
        et_title_search.setFocusable(false);
        et_title_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (v.getId()){
                    case R.id.autocomplete_et_title_search:
                        // Only IME_ACTION_NEXT or an Enter key event is consumed here; any other
                        // action returns false, so the framework's default handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_NEXT
                                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            //隐藏软键盘
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            //返回true，表示事件已处理
                            return true;
                        }
                        break;

                    default:
                        break;
                }
                return false;
            }
        });



        //从数据库中读取区域数据
        AreaHelper areaHelper=new AreaHelper(CenterOnlyAreaActivity.this);
        SQLiteDatabase areadatabase=areaHelper.getReadableDatabase();
        // All-null arguments select every column of every row in area.
        cursor3=areadatabase.query("area", null, null, null, null, null, null);
        info_list = new ArrayList<Map<String, Object>>();
        while (cursor3.moveToNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            // getColumnIndex returns -1 for a missing column, so the table must have idstr and
            // name columns for these reads to work.
            map.put("id", cursor3.getString(cursor3.getColumnIndex("idstr")));
            map.put("name", cursor3.getString(cursor3.getColumnIndex("name")));
            info_list.add(map);
        }
        // Cursor and database are closed right after copying, so the adapter works only from
        // info_list.
        cursor3.close();
        areadatabase.close();
        //选择区域
        final CenterOnly_RecyclerViewAdapter adapter=new CenterOnly_RecyclerViewAdapter(CenterOnlyAreaActivity.this,info_list);
        recyclerview_only_area.setAdapter(adapter);
        recyclerview_only_area.setItemAnimator(new DefaultItemAnimator());//设置增加或删除条目的动画
        adapter.setOnItemClickLitener(new CenterOnly_RecyclerViewAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, final int position) {
                // The Snackbar hangs off the root view of the tapped cell, and its 确定 action,
                // drawn in white, confirms the choice.
                Snackbar snackbar = Snackbar.make(view.getRootView(), "选择了" + info_list.get(position).get("name"),
                        Snackbar.LENGTH_LONG).setActionTextColor(getResources().getColor(R.color.white)).setAction("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AreaHelper areaHelper=new AreaHelper(CenterOnlyAreaActivity.this);
                                SQLiteDatabase areaSQLdatabase=areaHelper.getReadableDatabase();
                                // The action queries the table again instead of reading id from
                                // info_list.
                                Cursor cu=areaSQLdatabase.query("area",null,null,null,null,null,null);
                                // all is the value sent when no row's name equals the selected
                                // name.
                                String area="all";
                                while(cu.moveToNext()){
                                    // Every row is compared and the last match wins: if two rows
                                    // share a name, the later row's idstr is sent.
                                    if(cu.getString(cu.getColumnIndex("name")).equals(info_list.get(position).get("name").toString())){
                                        area=cu.getString(cu.getColumnIndex("idstr"));
                                    }
                                }
                                cu.close();
                                areaSQLdatabase.close();
                                Intent it=new Intent(CenterOnlyAreaActivity.this,MainActivity.class);
                                // With CLEAR_TOP, activities above an existing MainActivity in the
                                // task are closed, and finish then removes this screen too.
                                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                it.putExtra("area",area);
                                startActivity(it);
                                finish();
                            }
                        });
                // The message text is red while the action text stays white.
                setSnackbarMessageTextColor(snackbar,getResources().getColor(R.color.red));

                snackbar .show();
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

    }

    /**
     * Snackbar定制     设置message颜色
     * @param snackbar
     * @param color
     */
    public static void setSnackbarMessageTextColor(Snackbar snackbar, int color){
        // Looks up the message TextView by the design library id snackbar_text inside the
        // Snackbar's view and recolours only that text.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(color);
    }

    @Override
    public void onClick(View v)
    {
        // Only the back icon is handled; any other view falls to default.
        switch (v.getId())
        {
            //返回按钮
            case R.id.iv_title_leftimg:
                onBackPressed();
                break;
            default:
                break;
        }
    }



}
