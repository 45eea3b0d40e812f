/*
 * Edits the user's profile (name, age, gender, avatar and, on first setup, a Google account login)
 * and stores it in the default shared preferences. onCreate reads saved values through
 * LoadPreferences, which also asks for the accounts and storage permissions and fills the login
 * spinner. An avatar moves from a gallery pick, to a downscaled JPEG at tempAvatarPath, through
 * the crop screen, and is then copied to avatarPath and shown rounded. SaveProfile validates the
 * fields, writes them and finishes; it then either opens SearchParamsActivity or binds
 * Connection_service and calls registerUser once connected.
 */
package com.lanrotro.trichat;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MyAccountActivity extends AppCompatActivity {

	/**
	 * Assigned in onCreate; LoadPreferences and savePref both go through it, so neither can run
	 * before onCreate.
	 */
	static public SharedPreferences sharedPreferences;
	public static SharedPreferences.Editor editor;

	public Connection_service myService;
	ServiceConnection serviceConnection;
	AlertDialog permissionAlert;

	Boolean bound = false;

	/**
	 * Read from the "update" extra. When true, the next button reads ok, the login is not
	 * rewritten, and saving binds to the service instead of opening SearchParamsActivity.
	 */
	boolean update;

	private int myId;
	int myGender;
	static ImageView buttonAttention;
	TextView gender_type;
	static Button buttonPlay;
	static Button buttonStop;
	private static EditText myAge;
	static EditText myName;
	LinearLayout topLinear;
	static Spinner loginSpinner;
	ImageView avatarView;
	/**
	 * setGenderIcon checks this; once true, the gender placeholder never replaces the avatar.
	 */
	Boolean avatarFounded = false;
	Intent intent;
	String avatarPath;
	/**
	 * Holds the downscaled pick handed to the crop screen; the cropped result is then copied from
	 * here over avatarPath.
	 */
	String tempAvatarPath;
	RadioGroup genderRadioGroup;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before any view setup so the button label and savePref can depend on it.
		update = getIntent().getBooleanExtra("update", false);

		getSupportActionBar().hide();

		setContentView(R.layout.account);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		myAge = (EditText) findViewById(R.id.myAge);
		myAge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				pickAge();
			}
		});

		TriChat appContext = (TriChat)this.getApplicationContext();

		Log.d("DEBUG", "Connection_service.imageFolder: " + appContext.imageFolder);
		avatarPath = appContext.imageFolder.toString()+ "/myAvatar.jpg";
		tempAvatarPath = appContext.imageFolder.toString()+ "/tmpAvatar.jpg";
		loginSpinner = (Spinner) findViewById(R.id.login);

		myName = (EditText) findViewById(R.id.myName);
		gender_type = (TextView) findViewById(R.id.gender_type);
		topLinear = (LinearLayout) findViewById(R.id.top_linear);

		avatarView = (ImageView) findViewById(R.id.avatar);

		// Tapping the avatar and the pickPhoto icon start the same gallery pick, so both end in
		// the same PICK_PHOTO_FROM_GALLARY branch of onActivityResult.
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, ChatActivity.PICK_PHOTO_FROM_GALLARY);
			}
		});

		// avatarFounded is set from the file's existence alone, before addUserAvatar tries to
		// decode it.
		if (new File(avatarPath).exists()) {
			avatarFounded = true;
			Log.d("DEBUG", "avatarPath: " + avatarPath);
			addUserAvatar(avatarPath);
		}

		ImageView pickPhoto = (ImageView) findViewById(R.id.pickPhoto);
		pickPhoto.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, ChatActivity.PICK_PHOTO_FROM_GALLARY);
			}
		});

		genderRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);

		// Each checked gender updates the label, header colour, myGender and placeholder together;
		// checkedId is -1 when the group is cleared.
		genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.radioFemale:
						gender_type.setText(getResources().getText(R.string.gender_female));
						topLinear.setBackgroundResource(R.color.reg_woman);
						myGender = UsersItem.female;
						setGenderIcon(myGender);
						break;
					case R.id.radioMale:
						gender_type.setText(getResources().getText(R.string.gender_male));
						topLinear.setBackgroundResource(R.color.reg_man);
						myGender = UsersItem.male;
						setGenderIcon(myGender);
						break;
					case -1:
						Toast.makeText(getApplicationContext(), "No choice", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});

		if(update){
			TextView myButton = (TextView) findViewById(R.id.nextButtonText);
			myButton.setText(R.string.ok);
		}

		// Order matters: LoadPreferences sets myGender, setGender checks the matching radio (which
		// fires the listener above), and setGenderIcon draws the placeholder. A stored value
		// matching neither constant leaves both radios unchecked and no placeholder drawn.
		LoadPreferences();

		setGender();

		setGenderIcon(myGender);
	}

	private void setGender(){
		if(myGender == UsersItem.female){
			genderRadioGroup.check(R.id.radioFemale);
		} else if(myGender == UsersItem.male){
			genderRadioGroup.check(R.id.radioMale);
		}
	}

	private void setGenderIcon(int gender){

		// A shown avatar takes precedence; the gender placeholder and its padding are
		// applied only when no avatar is shown.
		if(!avatarFounded){
			int margin = getResources().getDimensionPixelSize(R.dimen.reg_gender_icon_margin);
			avatarView.setPadding(margin, margin, margin, margin);
			switch(gender) {
				case UsersItem.female:
					avatarView.setImageResource(R.drawable.female_big);
					break;
				case UsersItem.male:
					avatarView.setImageResource(R.drawable.male_big);
					break;
			}
		}
	}

	/**
	 * Shows a dialog whose NumberPicker is bounded by the AgeSeekBarMin and AgeSeekBarMax
	 * resources. It starts at the current age, or at AgeSeekBarFrom when the field is empty. Only
	 * the first button copies the picked value into myAge.
	 */
	public void pickAge() {
		final Dialog d = new Dialog(this);
		d.setContentView(R.layout.num_picker);
		Button b1 = (Button) d.findViewById(R.id.button1);
		Button b2 = (Button) d.findViewById(R.id.button2);
		final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
		d.setTitle(R.string.hint_age);

		np.setMaxValue(getResources().getInteger(R.integer.AgeSeekBarMax));
		np.setMinValue(getResources().getInteger(R.integer.AgeSeekBarMin));

		if(!myAge.getText().toString().isEmpty()) {
			int age = Integer.parseInt(myAge.getText().toString());
			np.setValue(age);
		} else {
			np.setValue(getResources().getInteger(R.integer.AgeSeekBarFrom));
		}

		// With wrapping off, scrolling stops at the bounds instead of jumping from max back to
		// min.
		np.setWrapSelectorWheel(false);

		b1.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				myAge.setText(String.valueOf(np.getValue())); //set the value to textview
				d.dismiss();
			}
		});

		b2.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				d.dismiss(); // dismiss the dialog
			}
		});
		d.show();
	}

	public void SaveProfile(View v) {

		// Zero means valid; any other value is a string resource id and is passed straight to the
		// toast below as its text.
		int errorCode = checkFields();

		if (errorCode == 0) {

			savePref();

			// finish only schedules destruction, so the next activity or the binding still starts.
			// In update mode onDestroy later unbinds.
			finish();

			if (!update) {
				Intent intent = new Intent(this, SearchParamsActivity.class);
				this.startActivity(intent);
			} else {
				Intent intent = new Intent(this, Connection_service.class);
				serviceConnection = new ServiceConnection() {
					@Override public void onServiceConnected(ComponentName name, IBinder binder) {
						bound = true;
						myService = ((Connection_service.MyBinder) binder).getService();
						myService.registerUser();
					}

					@Override public void onServiceDisconnected(ComponentName name) {
						bound = false;
					}
				};
				// Flags of 0 omit BIND_AUTO_CREATE, so onServiceConnected fires only if
				// Connection_service is already running.
				bindService(intent, serviceConnection, 0);
			}
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), errorCode, Toast
					.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Checks run in order and the first failure wins: empty trimmed name, then empty age, then
	 * each name character must be a letter, digit or space. For example "Ann 2" passes, while
	 * "Ann_" stops at the underscore with wrong_name. Leading and trailing spaces are trimmed and
	 * never tested.
	 */
	private int checkFields() {
		int errorCode=0;
		String name = myName.getText().toString().trim();
		if (name.length() == 0) {
			errorCode=R.string.empty_name;
		} else if (myAge.getText().length() == 0) {
			errorCode=R.string.empty_age;
		} else {
			for (char c : name.toCharArray()) {
				if (Character.isLetterOrDigit(c) || Character.isSpaceChar(c)) {
					Log.d("DEBUG","ok = " + c);
				} else {
					errorCode=R.string.wrong_name;
					break;
				}
			}
		}
		return errorCode;
	}

	private void savePref() {
		editor = sharedPreferences.edit();

		// In update mode the login stays as it was first saved.
		if(!update)
			editor.putString("login", loginSpinner.getSelectedItem().toString());
		editor.putInt("myGender", myGender);
		editor.putString("MyName", myName.getText().toString().trim());
		// The parse relies on checkFields having rejected an empty age.
		editor.putInt("MyAge", Integer.parseInt(myAge.getText().toString()));
		editor.apply();
	}

	/**
	 * A MyId of 0 means no id is stored yet. When one exists the login spinner is taken out of the
	 * layout, since the login is already fixed. A stored age of 0 leaves the field empty, so
	 * pickAge falls back to its default.
	 */
	private void LoadPreferences() {
		myId = sharedPreferences.getInt("MyId", 0);

		Log.d("DEBUG", "LoadPreferences =");

		// Runs before the spinner check so that loadLoginsList, when allowed, fills the spinner
		// first.
		addAllPermissions();

		if (myId != 0) {
			Log.d("DEBUG", "MyId!=0");
			if(loginSpinner.getParent() != null) {
				((LinearLayout) loginSpinner.getParent()).removeView(loginSpinner);
			}
		}

		myGender = sharedPreferences.getInt("myGender", 0);
		String myNameString = sharedPreferences.getString("MyName", "");
		myName.setText(myNameString);

		int myAgeInt = sharedPreferences.getInt("MyAge", 0);
		if (myAgeInt > 0) {
			myAge.setText(Integer.toString(myAgeInt));
		}
	}

	/**
	 * If GET_ACCOUNTS is already granted, the logins load at once; otherwise they load in
	 * onRequestPermissionsResult. Every missing permission goes out in one request.
	 */
	private void addAllPermissions() {
		List<String> permissionsList = new ArrayList<String>();
		if (addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS)){
			loadLoginsList();
		}
		addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionsList.size() > 0) {
			loadPermissions(permissionsList);
		}
	}

	/**
	 * Returns true when the permission is already granted; otherwise it appends it to
	 * permissionsList and returns false.
	 */
	private boolean addPermission(List<String> permissionsList, String permission) {
		boolean result = true;
		if (PermissionChecker
				.checkSelfPermission(this, permission) !=
				PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			result = false;
		}
		return result;
	}

	private void loadPermissions(List<String> permissionsList) {
		Log.d("DEBUG", "loadPermissions: " + permissionsList);
		ActivityCompat.requestPermissions(this,
				permissionsList.toArray(new String[permissionsList.size()]),
				ChatActivity.PERMISSION_REQUEST_CODE);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ChatActivity.PERMISSION_REQUEST_CODE: {
				// Both permissions start as granted so that one left out of this request, because
				// it was granted earlier, still counts. Each requested one is then re-checked with
				// checkSelfPermission instead of read from grantResults.
				Map<String, Integer> perms = new HashMap<>();
				List<String> permissionsAlertText = new ArrayList<String>();
				// Initial
				perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				// Fill with results
				for (int i = 0; i < permissions.length; i++) {
					perms.put(permissions[i], (PermissionChecker.checkSelfPermission(this, permissions[i])));
				}
				// Check for GET_ACCOUNTS
				if (perms.get(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
					permissionsAlertText.add(getResources().getString(R.string.noPermissionsAccountDialogText));
				} else {
					loadLoginsList();
				}
				// Check for WRITE_EXTERNAL_STORAGE
				if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					permissionsAlertText.add(getResources().getString(R.string.noPermissionsStorageDialogText));
				}

				// Any denial produces one alert that joins the lines and ends with the settings
				// hint. When nothing is denied, an alert left open from an earlier round is
				// dismissed.
				if (permissionsAlertText.size() > 0) {
					permissionsAlertText.add(getResources().getString(R.string.noPermissionsOpenSettingsText));
					alertNoPermission(permissionsAlertText);
				} else {
					if (permissionAlert != null && permissionAlert.isShowing()) {
						permissionAlert.dismiss();
					}
				}
			}
			break;
			default:
				break;
		}
	}

	public void openApplicationSettings() {
		Intent appSettingsIntent = new Intent(
				Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + getPackageName()));
		// Reuses PERMISSION_REQUEST_CODE, so returning from settings re-runs addAllPermissions in
		// onActivityResult whatever the result code.
		startActivityForResult(appSettingsIntent, ChatActivity.PERMISSION_REQUEST_CODE);
	}

	public void alertNoPermission(List<String> permissionsAlertText) {
		// Not cancelable, so the user must choose: OK opens the app settings, cancel closes this
		// screen.
		permissionAlert = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.noPermissionsDialogTitle)
				.setCancelable(false)
				.setMessage(TextUtils.join("\n", permissionsAlertText))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int which) {
								openApplicationSettings();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int which) {
								finish();
							}
						}).show();
	}

	/**
	 * Keeps only Google-type account names that match the email pattern. With exactly one match
	 * the spinner is removed from the layout, but it still holds its adapter, so savePref saves
	 * that single entry. With none, alertNoAccount closes the screen; with several, the user picks
	 * one.
	 */
	private void loadLoginsList() {
		List<String> listLogins = new ArrayList<String>();
		String possibleEmail;
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(this).
				getAccountsByType("com.google");

		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				possibleEmail = account.name;
				Log.d("DEBUG", "possibleEmail =" + possibleEmail);
				listLogins.add(possibleEmail);
			}
		}

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout
				.spinner_item, listLogins);
		loginSpinner.setAdapter(spinnerArrayAdapter);

		if (listLogins.size() == 1) {
			if (loginSpinner != null && loginSpinner.getParent() != null) {
				((LinearLayout) loginSpinner.getParent()).removeView(loginSpinner);
			}
		} else if (listLogins.size() == 0) {
			alertNoAccount();
		}
		Log.d("DEBUG", "loginSpinner =" + loginSpinner.getSelectedItem());
	}

	/**
	 * Its only button finishes the activity, since there is no login to offer without an account.
	 */
	private void alertNoAccount() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.noAccountDialogTitle)
				.setCancelable(false)
				.setMessage(R.string.noAccountDialogText)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int which) {
								finish();
							}
						}).show();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		Log.d("DEBUG", "onActivityResult resultCode:" + resultCode);
		Log.d("DEBUG", "onActivityResult requestCode:" + requestCode);
		Log.d("DEBUG", "onActivityResult returnedIntent:" + returnedIntent);

		// Only successful results run the photo pick and crop steps; the permission check below
		// runs for any result code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case ChatActivity.PICK_PHOTO_FROM_GALLARY: // photo picked
					// The picked image URI goes to startCropImage, which prepares the temp file
					// and opens the crop screen.
					Uri selectedImageUri = returnedIntent.getData();
					startCropImage(selectedImageUri);
					break;
				case ChatActivity.REQUEST_CODE_CROP_IMAGE: // image cropped
					Log.d("DEBUG", "REQUEST_CODE_CROP_IMAGE=");
					try {
						// Reads tempAvatarPath, the file handed to the crop screen as
						// "image-path", and copies it over avatarPath.
						InputStream fileInputStream = new FileInputStream(tempAvatarPath);
						FileOutputStream fileOutputStream = new FileOutputStream(avatarPath);

						copyStream(fileInputStream, fileOutputStream);
						fileInputStream.close();
						fileOutputStream.close();

						addUserAvatar(avatarPath);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
			}
		}

		if (requestCode == ChatActivity.PERMISSION_REQUEST_CODE) {
			Log.d("DEBUG", "onActivityResult PERMISSION_REQUEST_CODE");
			addAllPermissions();
		}

	}

	/**
	 * A failed decode changes nothing. On success it removes the padding that setGenderIcon added
	 * and shows a rounded copy of the bitmap.
	 */
	private void addUserAvatar(String avatarPath) {

		Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
		if (bitmap != null) {
			avatarFounded = true;
			avatarView.setPadding(0, 0, 0, 0);
			avatarView.setImageBitmap(UsersItemsListAdapter.getRoundedBitmap(bitmap));
		}

	}

	/**
	 * Samples and resizes the picked image to ChatActivity.imgSize, writes it as JPEG at quality
	 * 75 to tempAvatarPath, and opens CropImage on that file with a 2:2 (square) aspect. A null
	 * sample writes nothing and opens no crop screen.
	 */
	private void startCropImage(Uri avatarImageUri) {

		try {

			Bitmap bitmap = ChatMessage.getSampledBitmap(MyAccountActivity.this, avatarImageUri,
					ChatActivity.imgSize);
			if (bitmap != null) {

				bitmap = ChatActivity.getResizedBitmap(bitmap, ChatActivity.imgSize);
				FileOutputStream fileOutputStream = new FileOutputStream(tempAvatarPath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75,
						fileOutputStream);
				fileOutputStream.close();

				Intent intent = new Intent(this, CropImage.class);
				intent.putExtra("image-path", tempAvatarPath);
				intent.putExtra("scale", true);
				intent.putExtra("aspectX", 2);
				intent.putExtra("aspectY", 2);
				startActivityForResult(intent, ChatActivity.REQUEST_CODE_CROP_IMAGE);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only bytesRead each time. A
	 * 2500-byte input goes out as 1024, 1024 and 452 bytes. Neither stream is closed here; the
	 * caller closes both.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024]; // Adjust if you want
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onPause() {
		super.onPause();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Unbinds the connection that saving in update mode made, whether or not it has arrived.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			bound = false;
		}
		Log.d("DEBUG", "Destroy myActivity");
	}
}
