/*
 * Lets the user pick a city from a grouped list, a letter index or a search box, then broadcasts
 * the chosen city with its province name and closes. onCreate finds the views first, then builds
 * the adapters, then attaches listeners, since each step uses fields set by the one before.
 * Entries of the all_city array are read as a letter at index 0, a two-digit province number at
 * indexes 1–2 and the name from index 3. Province numbers travel as that number shifted left by 10
 * and are shifted back in returnCityResult.
 */
package com.telteria.exam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telteria.exam.R;
import com.telteria.exam.base.LemonBaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import assets.AssetDrawables;
import cityadapter.CityGroupAdapter;
import cityadapter.CitySearchAdapter;
import cityadapter.LetterIndexAdapter;
import listadapter.DataListAdapter;
import app.login.ExamSession;

public class ChooseCity extends LemonBaseActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView allCityList;
    private ListView charIndexList;
    private ListView searchResultList;

    private CityGroupAdapter allCityAdapter;
    private DataListAdapter<String> charIndexAdapter;
    private DataListAdapter<String> searchAdapter;

    private View clearButton;
    private EditText searchEditText;
    private RelativeLayout noResultLayout;

    // 检索结果列表
    private List<String> searchResults = new ArrayList<String>();
    /**
     * Built as 27 groups: index 0 is the hot-city group and 1–26 are A–Z, each with its header
     * string as the first element.
     */
    private List<List<String>> cityGroups;
    /**
     * Twenty-eight index entries; "*" and "#" come before A–Z, which onItemClick accounts for when
     * mapping a tap to a group.
     */
    private List<String> letters = Arrays.asList("*", "#", "A", "B", "C", "D",
            "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z");

    /**
     * A null or empty query hides both the result list and the no-result panel. Otherwise it
     * rescans all_city and shows either the matches or the panel.
     */
    private void filterCities(String query) {
        if (TextUtils.isEmpty(query)) {
            searchResults.clear();
            searchAdapter.setData(searchResults);
            searchResultList.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.GONE);
            return;
        }

        searchResults.clear();
        String[] cities = getResources().getStringArray(R.array.all_city);
        // 从所有城市中过滤
        for (int i = 0; i < cities.length; i++) {
            // The match is tested against the whole entry, so the three-character prefix can match
            // as well as the name.
            if (cities[i].indexOf(query) >= 0) {
                searchResults.add(cities[i]);
            }
        }

        if (searchResults.size() > 0) {
            searchAdapter.setData(searchResults);
            searchResultList.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
        } else {
            searchResultList.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void finish() {
        // The slide-out animation is applied on every finish, including the one after a city is
        // returned.
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left,
                R.anim.slid_out_to_right);
    }

    /**
     * Must run after initViews because it sets adapters on allCityList and charIndexList.
     */
    private void initCityLists() {
        cityGroups = new ArrayList<List<String>>();
        // 添加热点城市
        String hotCities[] = getResources().getStringArray(R.array.hot_city);
        List<String> cities = new ArrayList<String>();
        // Each group holds its header row as element 0, with the city names after it.
        cities.add("300热门城市");
        for (int i = 0; i < hotCities.length; i++) {
            cities.add(hotCities[i]);
        }
        cityGroups.add(cities);

        // 添加按字母的分组head
        for (Character c = 'A'; c <= 'Z'; c = (char) (c + 1)) {
            cities = new ArrayList<String>();
            cities.add("400" + c.toString());
            cityGroups.add(cities);
        }

        String[] allCities = getResources().getStringArray(R.array.all_city);
        // 按首字母分组
        for (int i = 0; i < allCities.length; i++) {
            // Entries whose first character is not an uppercase A–Z are skipped and appear in no
            // letter group.
            Character fc = allCities[i].charAt(0);
            if ((fc < 'A') || (fc > 'Z')) {
                continue;
            }
            // Group 0 holds the hot cities, so 'A' maps to 1 and 'Z' to 26, which is always below
            // the size of 27.
            int index = fc - 'A' + 1;
            if (index <= cityGroups.size()) {
                cityGroups.get(index).add(allCities[i]);
            }
        }

        allCityAdapter = new CityGroupAdapter(this);
        allCityList.setAdapter(allCityAdapter);
        allCityAdapter.setData(cityGroups);

        // 右边字母list
        charIndexAdapter = new LetterIndexAdapter(this);
        charIndexList.setAdapter(charIndexAdapter);
        charIndexAdapter.setData(letters);
    }

    private void initData(){
        // The search adapter must exist before the text watcher added in setListeners can call
        // filterCities.
        initCityLists();
        initSearchAdapter();
    }

    private void setListeners(){
        searchResultList.setOnItemClickListener(this);
        charIndexList.setOnItemClickListener(this);
        clearButton.setOnClickListener(this);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable cs) {
                // Non-empty text shows the clear button and filters; empty text hides it and
                // passes null, which filterCities treats as empty.
                if (cs.toString().length() > 0) {
                    String query = String.valueOf(cs.toString());
                    clearButton.setVisibility(View.VISIBLE);
                    filterCities(query);
                } else {
                    clearButton.setVisibility(View.GONE);
                    filterCities(null);
                }
            }
        });
    }

    private void initSearchAdapter(){
        searchAdapter = new CitySearchAdapter(this);
        searchResultList.setAdapter(searchAdapter);
    }

    private void initViews() {
        ListView hotCityList = (ListView) findViewById(R.id.lv_hot_city);
        allCityList = (ListView) findViewById(R.id.lv_all_city);
        searchResultList = (ListView) findViewById(R.id.lv_search_result);
        charIndexList = (ListView) findViewById(R.id.lv_city_char);
        noResultLayout = (RelativeLayout) findViewById(R.id.lv_search_noresult);
        View noResultViewBK = noResultLayout.findViewById(R.id.lv_srh_no_bk);
        // The background image for the no-result panel is loaded from the assets path rather than
        // from a resource id.
        noResultViewBK.setBackground(AssetDrawables.load("img/city_srh_bg.png"));
        searchEditText = (EditText) findViewById(R.id.edit_text);
        clearButton = findViewById(R.id.btn_clear);

        findViewById(R.id.back).setOnClickListener(this);

        findViewById(R.id.rl_city_def).setOnClickListener(this);
        findViewById(R.id.tv_china).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_city_def)).setText(ExamSession
                .getCity());
    }

    @Override
    public void onBackPressed() {
        hideSoftInput();

        // While search results or the no-result panel are showing, back clears the query and
        // hides them instead of leaving. When neither list is shown, back does nothing.
        if (searchResultList.isShown() || noResultLayout.isShown()) {
            // Clearing the text fires the watcher, which calls filterCities(null) and hides both
            // the result list and the no-result panel.
            searchEditText.setText("");
            searchResultList.setVisibility(View.GONE);
        } else if (allCityList.isShown()) {
            super.onBackPressed();

        }

    }

    /**
     * 城市点击返回函数
     * @param name        城市名称
     * @param provinceID  所在省的编号
     */
    private void returnCityResult(String name, int provinceID) {
        // 得到城市所在省
        provinceID >>= 10;
        // provinceID has already been shifted back: 5120 becomes 5, and -1 stays -1 under the
        // arithmetic shift, so it fails the range check and district keeps 北京.
        String[] provinces = getResources().getStringArray(R.array.provice);
        String district = "北京";
        if (provinceID >= 0 && provinceID < provinces.length) {
            district = provinces[provinceID];
        }
        // The city name and province name go out as broadcast extras; the screen itself returns no
        // result.
        Intent intent = new Intent("com.renlalio.exam.action_received_location_ok");
        intent.putExtra("city", name);
        intent.putExtra("district", district);
        sendBroadcast(intent);

        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 清除检索内容
            case R.id.btn_clear:
                // Setting empty text triggers the watcher, which also hides the clear button and
                // the no-result panel.
                searchEditText.setText("");
                searchResultList.setVisibility(View.GONE);
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.rl_city_def:
                TextView text = (TextView) v.findViewById(R.id.tv_city_def);
                if (text != null) {
                    // The province id comes from the city's all_city entry, as a city row's id does.
                    int provinceId = -1;
                    // Every entry is checked, so the last entry whose name matches wins. If none
                    // match, provinceId stays -1 and the default district is used. An entry with
                    // "12" at indexes 1–2 gives 12 << 10 = 12288. Each entry must have at least
                    // three characters with digits at indexes 1–2, or substring or parseInt
                    // throws.
                    for (String entry : getResources().getStringArray(R.array.all_city)) {
                        provinceId = entry.substring(3).equals(text.getText().toString()) ? Integer.parseInt(entry.substring(1, 3)) << 10 : provinceId;
                    }
                    returnCityResult(text.getText().toString(), provinceId);
                }
                break;
            case R.id.tv_china:
                // -1 falls outside the provinces array, so the district becomes the default 北京.
                returnCityResult("北京", -1);
                break;
            default:
                // Any other clicked TextView counts as a city row: its text is the name and its
                // view id is passed as the encoded province id.
                if (v instanceof TextView) {
                    TextView view = (TextView) v;
                    returnCityResult(view.getText().toString(), view.getId());
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before initData and setListeners, which use the views it looks up.
        setContentView(R.layout.activity_choose_weather);
        initViews();
        initData();
        setListeners();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
            long id) {
        // Index positions 0 ("*") and 1 ("#") both clamp to row 0, the hot group; position 2 ("A")
        // scrolls to row 1.
        if (adapterView == charIndexList) {
            // The index has "*" and "#" before A-Z, the grouped list one hot group before A-Z, so
            // the letter's row is one less than its index position.
            allCityList.smoothScrollToPosition(Math.max(position - 1, 0));
        } else if (adapterView == searchResultList) {
            // searchResults is indexed with the tapped position, and substring(3) drops the prefix
            // to leave the city name; the row view's id becomes the encoded province id.
            returnCityResult(searchResults.get(position).substring(3),
                    view.getId());
        }
    }
}
