package com.almevio.txt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher (activity 000): lists the six screens by title and opens the one tapped. It is the
 * parent that the screens' Up goes back to.
 */
public class MainActivity extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        final String[] classes = getResources().getStringArray(R.array.main_screen_classes);
        ListView list = (ListView)findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_screen_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(MainActivity.this, classes[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_screen);
    }
}
