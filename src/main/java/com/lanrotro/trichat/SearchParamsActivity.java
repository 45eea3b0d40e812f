/*
 * Lets the user set search criteria: the wanted gender, an age range, whether to use location, and
 * the interface language. onCreate fills the widgets from the default shared preferences, and
 * SaveProfile writes them back. The "update" intent extra picks what happens after saving. On a
 * first run it opens SearchActivity; in update mode it binds to the running Connection_service and
 * calls setSearchParams on it. Gender is kept in a field that tracks the radio group, while the
 * two ages live only as label text. The location checkbox is gated by CheckGPSAvaliable, which
 * runs again on return from the system location settings.
 */
package com.lanrotro.trichat;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class SearchParamsActivity extends AppCompatActivity {

    Intent intent;
    /**
     * Wanted gender code: 0 female, 1 male, 2 any. The radio group listener sets it,
     * setSearchGenderIcon maps it back to a button, and SaveProfile stores it under
     * "searchGender".
     */
    int searchGender;
    public static SharedPreferences.Editor editor;
    /**
     * Assigned in onCreate from the default preferences; SaveProfile reads it, so saving only
     * works after onCreate has run.
     */
    public static SharedPreferences sharedPreferences;
    RadioGroup genderRadioGroup;
    TextView gender_type;
    TextView searchAgeFromValue, searchAgeToValue;
    TextView noGPSNotification;
    CheckBox useGeoLocation;
    /**
     * Request code for the location settings screen; onActivityResult matches on it to re-check
     * the provider.
     */
    final int changeGPSSettings = 1;
    Spinner langSpinner;
    /**
     * True when the screen is opened to edit existing settings, false on the first-run path; read
     * from the "update" extra.
     */
    boolean update;
    static MenuItem save_btn;
    LinearLayout topLinear;
    /**
     * These three are set only by SaveProfile in update mode; onDestroy unbinds whenever
     * serviceConnection is non-null.
     */
    public Connection_service myService;
    Boolean bound = false;
    ServiceConnection serviceConnection;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives false, which means the first-run flow that ends in SearchActivity.
        update = getIntent().getBooleanExtra("update",false);
        getSupportActionBar().hide();
        setContentView(R.layout.search_params);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Only the button label changes here; the difference in what saving does lives in
        // SaveProfile.
        if(update){
            ((TextView)findViewById(R.id.nextButtonText)).setText(R.string.ok);
        }

        // The default 0 equals UsersItem.female, so a user with no stored gender gets the female
        // background below.
        int myGender =  sharedPreferences.getInt("myGender", 0);

        langSpinner = (Spinner) findViewById(R.id.langSpinner);
        // Entry order in R.array.LangOpt must match the positions used by setLang and by the
        // switch in SaveProfile: 0 ru, 1 en, 2 pt, 3 es, 4 de, 5 fr, 6 it.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.LangOpt));
        langSpinner.setAdapter(spinnerArrayAdapter);

        String savedLang = sharedPreferences.getString("MyLang", "");
        // With no saved language the device locale's language code is used; for example "de"
        // selects position 4.
        if (savedLang.equals("")){
            setLang(Locale.getDefault().getLanguage());
        }
        else{
            setLang(savedLang);
        }

        topLinear = (LinearLayout) findViewById(R.id.top_linear);
        // Any other stored value leaves the layout's own background in place.
        if (myGender == UsersItem.female) {
            topLinear.setBackgroundResource(R.color.reg_woman);
        }
        else if (myGender == UsersItem.male) {
            topLinear.setBackgroundResource(R.color.reg_man);
        }


        // search gender
        gender_type = (TextView)findViewById(R.id.gender_type);
        genderRadioGroup = (RadioGroup)findViewById(R.id.radioGroup);

        // Registered before the saved choice is applied further down, so the check made there goes
        // through this listener and sets the label as well.
        genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch(checkedId){
                    case R.id.radioFemale:
                        gender_type.setText(getResources().getText(R.string.gender_female));
                        searchGender = 0;
                        break;
                    case R.id.radioMale:
                        gender_type.setText(getResources().getText(R.string.gender_male));
                        searchGender = 1;
                        break;
                    case R.id.radioAny:
                        gender_type.setText(getResources().getText(R.string.gender_any));
                        searchGender = 2;
                        break;
                    // A RadioGroup reports -1 when its selection is cleared rather than moved to
                    // another button.
                    case -1:
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "No choice", Toast.LENGTH_SHORT);
                        toast.show();
                    default:
                        break;
                }
            }
        });

        // Defaults to 2 (any) when nothing was saved.
        searchGender = sharedPreferences.getInt("searchGender", 2);
        setSearchGenderIcon();

        // search age from
        searchAgeFromValue = (TextView) findViewById(R.id.searchAgeFromValue);
        // The chosen age lives only as this TextView's text. showAgeRangeDialog() and SaveProfile()
        // parse it back with Integer.parseInt, so it must stay a plain integer.
        int friendAgeFrom =  sharedPreferences.getInt("searchAgeFromValue", getResources().getInteger(R.integer.AgeSeekBarFrom));
        searchAgeFromValue.setText(String.valueOf(friendAgeFrom));
        searchAgeFromValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showAgeRangeDialog();
            }
        });

        // search age to
        searchAgeToValue = (TextView) findViewById(R.id.searchAgeToValue);

        // Defaults to R.integer.AgeSeekBarTo, just as the lower bound defaults to AgeSeekBarFrom.
        int friendAgeTo =  sharedPreferences.getInt("searchAgeToValue", getResources().getInteger(R.integer.AgeSeekBarTo));
        searchAgeToValue.setText(String.valueOf(friendAgeTo));
        // Both labels open the same dialog, which edits the two ends of the range together.
        searchAgeToValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showAgeRangeDialog();
            }
        });

        // Converts 10 dp of extra left padding to pixels, rounding by adding 0.5 before the int
        // cast. At density 2.0 that is 20.5, which becomes 20 px; at 1.5 it is 15.5, which becomes
        // 15 px.
        float scale = getResources().getDisplayMetrics().density;
        useGeoLocation = (CheckBox)findViewById(R.id.useGeoLocation);
        useGeoLocation.setPadding(useGeoLocation.getPaddingLeft() + (int) ((10.0f * scale) + 0.5f),
                useGeoLocation.getPaddingTop(), useGeoLocation.getPaddingRight(),
                useGeoLocation.getPaddingBottom());

        noGPSNotification = (TextView) findViewById(R.id.noGPSNotification);
        // Html.fromHtml lets the string resource carry markup, which the TextView renders.
        noGPSNotification.setText(Html.fromHtml(getString(R.string.noGPS)));

        // Opens the system location settings; on return, onActivityResult re-runs the provider
        // check with request code changeGPSSettings.
        noGPSNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(myIntent, changeGPSSettings);
            }
        });

        // Here only the visibility of the checkbox and the notice is set; the return value is not
        // used, and the saved checked state is restored on the next lines whatever it is.
        CheckGPSAvaliable();

        boolean useGeoLocationChecked = sharedPreferences.getBoolean("useGeoLocation",false);
        useGeoLocation.setChecked(useGeoLocationChecked);

        // Only ticking is gated: if the provider is off the tick is undone and the notice shown,
        // while unticking always goes through.
        useGeoLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(useGeoLocation.isChecked()){
                    useGeoLocation.setChecked(CheckGPSAvaliable());
                }
            }
        });

    }

    /**
     * Maps a language code to a spinner position. "uk" shares position 0 with "ru", and
     * SaveProfile writes position 0 back as "ru".
     */
    private void setLang(String lang) {
        switch (lang){
            case "ru":
                langSpinner.setSelection(0);
                return;
            case "en":
                langSpinner.setSelection(1);
                return;
            case "pt":
                langSpinner.setSelection(2);
                return;
            case "es":
                langSpinner.setSelection(3);
                return;
            case "de":
                langSpinner.setSelection(4);
                return;
            case "fr":
                langSpinner.setSelection(5);
                return;
            case "it":
                langSpinner.setSelection(6);
                return;
            case "uk":
                langSpinner.setSelection(0);
                return;
        }
        // Any code not listed above, including an empty string, selects position 1, the same as
        // "en".
        langSpinner.setSelection(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        Log.d("DEBUG", "resultCode:"+resultCode);
        // Only the settings request is handled, and the result code is ignored; the provider state
        // is simply read again on return.
        switch (requestCode) {
            case changeGPSSettings:
                Log.d("DEBUG", "changeGPSSettings");
                CheckGPSAvaliable();
                break;

        }
    }

    /**
     * Inverse of the listener's mapping; a value outside 0..2 leaves the group as it is.
     */
    private void setSearchGenderIcon() {

        switch(searchGender){
            case 0:
                genderRadioGroup.check(R.id.radioFemale);
                break;
            case 1:
                genderRadioGroup.check(R.id.radioMale);
                break;
            case 2:
                genderRadioGroup.check(R.id.radioAny);
                break;
            default:
                break;
        }
    }

    /**
     * Age range dialog. Both pickers share the same min/max resources. The dialog stays open until
     * from <= to. Both labels are written only after that check, so an inverted range is never
     * displayed or saved, even when the dialog is dismissed with back.
     */
    private void showAgeRangeDialog() {
        final Dialog d = new Dialog(SearchParamsActivity.this);
        d.setTitle(R.string.enterFriendAge);
        d.setContentView(R.layout.double_num_picker);
        TextView b1 = (TextView) d.findViewById(R.id.buttonYes);

        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        np.setMaxValue(getResources().getInteger(R.integer.AgeSeekBarMax));
        np.setMinValue(getResources().getInteger(R.integer.AgeSeekBarMin));
        int friendAgeFrom=  Integer.parseInt(searchAgeFromValue.getText().toString());
        np.setValue(friendAgeFrom);
        // With wrapping off, scrolling past either end stops there instead of jumping to the other
        // end.
        np.setWrapSelectorWheel(false);

        final NumberPicker np2 = (NumberPicker) d.findViewById(R.id.numberPicker2);
        np2.setMaxValue(getResources().getInteger(R.integer.AgeSeekBarMax));
        np2.setMinValue(getResources().getInteger(R.integer.AgeSeekBarMin));
        int friendAgeTo=  Integer.parseInt(searchAgeToValue.getText().toString());
        np2.setValue(friendAgeTo);
        np2.setWrapSelectorWheel(false);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Equal ages are accepted. For example, from 30 and to 25 only shows the toast and
                // leaves the dialog open, while 25 and 30 are written to the labels.
                if(np.getValue() <= np2.getValue()) {
                    searchAgeFromValue.setText(String.valueOf(np.getValue()));
                    searchAgeToValue.setText(String.valueOf(np2.getValue()));
                    d.dismiss();
                } else {
                    Toast  toast = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.wrong_age), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER,0,0);
                    toast.show();
                }
            }
        });
        d.show();
    }



    public void SaveProfile(View v) {

        // Both ages come from the label text, which the dialog only ever sets to an ordered pair.
        int searchAgeFrom = Integer.parseInt(searchAgeFromValue.getText().toString());
        int searchAgeTo = Integer.parseInt(searchAgeToValue.getText().toString());

        editor = sharedPreferences.edit();
        editor.putInt("searchGender", searchGender);
        editor.putInt("searchAgeFromValue", searchAgeFrom);
        editor.putInt("searchAgeToValue", searchAgeTo);
        editor.putBoolean("useGeoLocation", useGeoLocation.isChecked());
        // Set on every save, in both first-run and update mode.
        editor.putBoolean("registrationComplete", true);

        String lang;
        // Inverse of setLang; any position outside 0..6 is saved as "en".
        switch (langSpinner.getSelectedItemPosition()){
            case 0: lang="ru";
                break;
            case 1: lang="en";
                break;
            case 2: lang="pt";
                break;
            case 3: lang="es";
                break;
            case 4: lang="de";
                break;
            case 5: lang="fr";
                break;
            case 6: lang="it";
                break;
            default:
                lang="en";
                break;
        }
        editor.putString("MyLang", lang);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // readers started next already see the new values.
        editor.apply();

        Log.d("DEBUG", "search params update: "+update);
        finish();

        // First run: after saving, the search screen is opened.
        if(!update) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, Connection_service.class);
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    bound = true;
                    myService = ((Connection_service.MyBinder)binder).getService();
                    myService.setSearchParams();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    bound = false;
                }
            };
            // With flags 0 (no BIND_AUTO_CREATE) the service is not started by this call;
            // onServiceConnected only fires if it is already running, and then it pushes the new
            // parameters with setSearchParams.
            bindService(intent, serviceConnection, 0);
        }
    }

    /**
     * Tests the network location provider only; an exception from the query counts as disabled.
     * Returns true and shows the checkbox when the provider is enabled; otherwise it hides the
     * checkbox and shows the tappable notice.
     */
    public boolean CheckGPSAvaliable() {
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean network_enabled=false;

        try{
            network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception e){}

        Log.d("DEBUG", "network_enabled: "+network_enabled);

        if(!network_enabled){
            useGeoLocation.setVisibility(View.INVISIBLE);
            // The text is set again because the enabled branch clears it.
            noGPSNotification.setText(Html.fromHtml(getString(R.string.noGPS)));
            noGPSNotification.setVisibility(View.VISIBLE);
            return false;
        }
        else {
            useGeoLocation.setVisibility(View.VISIBLE);
            noGPSNotification.setText("");
            noGPSNotification.setVisibility(View.INVISIBLE);
            return true;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the connection that saving in update mode made, whether or not it has arrived.
        if (serviceConnection != null){
            unbindService(serviceConnection);
            bound= false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
