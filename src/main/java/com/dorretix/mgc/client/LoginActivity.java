/*
 * Runs the login screen of the grid client. It fills the form from saved credentials and grid and
 * start-location preferences, then starts and binds the connection service. The login button
 * drives a chain of steps: login, then login2_retrieveToSIfNeeded, which fetches terms texts on
 * background threads, then one getEulaListener per terms dialog, then startLoginCall. Login
 * results arrive through the service callback or through a polling thread, and both feed
 * evaluateLoginStatus. That method finishes with a result code, shows an error, retries with terms
 * flags, or opens the license offer dialog. The service reference, the progress dialogs and the
 * parsed name and password are shared between the UI thread and these worker threads.
 */
package com.dorretix.mgc.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.BadTokenException;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.dorretix.excatcher.OnlineStacktraceExceptionHandler;
import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.GridEntry;
import com.dorretix.mgc.LicenseMode;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDO;
import com.dorretix.mgc.service.ConnectionService;
import com.dorretix.mgc.service.IConnectionService;
import com.dorretix.mgc.service.IConnectionServiceCallback;
import com.dorretix.utils.LicenseManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

public class LoginActivity extends Activity {
	/**
	 * Progress dialog for the connecting and logging-in stages. displayDialogConnecting and
	 * displayDialogLoggingIn dismiss the previous one before replacing it, so only one is
	 * referenced at a time.
	 */
	private ProgressDialog progressDialogLogin = null;
	/**
	 * Shown in onResume while the binding is pending and hidden from onServiceConnected.
	 */
	private ProgressDialog progressDialogService = null;
	private EditText inputName, inputPassword;
	private CheckBox inputRemember;
	private Button inputGridChange;
	private TextView inputGrid, inputLocation;
	private Button btLogin;
	/**
	 * Filled by login and parseUsername from the form. startLoginCall and the payment confirmation
	 * text read them later, so they must be set before a login request reaches the service.
	 */
	private String firstname = "", lastname = "", password = "";
	private boolean remember = false;
	/**
	 * Replaced by loadPreferences with the chosen grid's name and URI. Its URI is compared with
	 * the first grid_uris entry to decide whether the grid is supported and whether payment is
	 * allowed.
	 */
	private GridEntry grid = new GridEntry("", "");
	/**
	 * Holds the keyword last or home, or a custom start location text, as set by loadPreferences;
	 * passed unchanged to service.login.
	 */
	private String location = "last";
	/**
	 * Kept so that the -12 and -13 retries in evaluateLoginStatus run login again with the same
	 * license request.
	 */
	private LicenseMode requestedLicense = null;
	/**
	 * Volatile because the service connection writes it on the main thread while worker threads
	 * read it. It is null until the service is bound and again after an unexpected disconnect.
	 */
	private volatile IConnectionService service;
	/**
	 * Set by evaluateLoginStatus for codes -12 and -13; login2_retrieveToSIfNeeded reads it to
	 * fill the Second Life terms dialog without a remote call.
	 */
	private String secondLifeTosOrReadCriticalText = null;
	/**
	 * The running poller compares itself with this field on each pass. Setting the field to null
	 * or to a newer thread therefore makes the old poller stop.
	 */
	private volatile Thread loginPoller = null;
	/**
	 * Built from the stored license version; login consults it before allowing a grid other than
	 * the first one.
	 */
	private FeatureManager featureManager;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getSharedPreferences("MGC", MODE_PRIVATE);
		// The license version written by the -2 branch of evaluateLoginStatus decides the initial
		// feature set; when none is stored an empty string is used.
		featureManager = new FeatureManager(prefs.getString("LicenseVersion", ""));

		// Creating the layout for login screen
		Window w = getWindow();
		// requestFeature has to run before setContentView, otherwise Android throws; the icon
		// drawable is set once the content is in place.
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.login);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.dialog_key);
		w.setTitle(getResources().getText(R.string.login_title));
		findViewById(R.id.divider).setBackgroundResource(
				android.R.drawable.divider_horizontal_dim_dark);

		// Binding the native android resource input items for name and password
		// to local focusable attributes
		inputName = (EditText) findViewById(R.id.etName);
		inputPassword = (EditText) findViewById(R.id.etPassword);
		inputRemember = (CheckBox) findViewById(R.id.cbRemember);
		inputGrid = (TextView) findViewById(R.id.grid);
		inputLocation = (TextView) findViewById(R.id.location);

		// If the package version cannot be read, only the name and version labels stay unset; the
		// rest of the screen is still built.
		try {
			// Binding the native android resource input items for startup start
			// screen up to
			// the app name and version to inject the version automatically to
			// the screen
			TextView temp = (TextView) findViewById(R.id.appName);
			temp.setText(" " + getString(R.string.app_name) + " ");
			String version = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			temp = (TextView) findViewById(R.id.version);
			temp.setText(" v" + version + " ");
		} catch (Exception exception) {
		}

		inputGridChange = (Button) findViewById(R.id.gridChange);
		// Opens the preferences screen with request code 0; when it returns, onActivityResult
		// reloads the grid and start location.
		inputGridChange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Start the preferences activity
				startActivityForResult(new Intent(LoginActivity.this,
						LoginPreferencesActivity.class), 0);
			}
		});

		// Runs after the form views are bound, because it writes the stored values into them.
		loadSettings();

		// Binding the native android resource input items for login button to
		// local focusable attributes
		btLogin = (Button) findViewById(R.id.btLogin);

		// Adding onClickListener to login button to start the login once the
		// service is bound
		btLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks before the service is bound are ignored, since every later step calls the
				// service.
				if (service != null)
					login(null, false, false);
			}
		});

		// startService keeps the service running beyond this activity's binding; bindService then
		// hands the AIDL interface to mConnection.
		startService(new Intent(this, ConnectionService.class));
		bindService(new Intent(this, ConnectionService.class), mConnection,
				BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Dismissing both dialogs here keeps them from outliving the activity window.
		if (progressDialogLogin != null)
			progressDialogLogin.dismiss();
		if (progressDialogService != null)
			progressDialogService.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		runOnUiThread(new Runnable() {
			public void run() {
				// A blocking dialog appears on every resume. If the service is already bound it is
				// dismissed at once; otherwise onServiceConnected hides it.
				progressDialogService = ProgressDialog.show(LoginActivity.this,
						null, getText(R.string.main_ConnectingToServicePleaseWait),
						true, false);
				if (service != null) {
					progressDialogService.dismiss();
				}
			}
		});

		// Below API level 29 the phone state permission is requested for license handling, and a
		// denial ends the activity.
		if (Build.VERSION.SDK_INT<29) {
			String[] permissions = new String[] { Manifest.permission.READ_PHONE_STATE };
			Permissions.Options options = new Permissions.Options();
			options.setRationaleDialogTitle("Info");
			options.setSettingsDialogTitle("Warning");
			options.setSettingsDialogMessage(
					"The required phone state permission has been set to not " +
							"ask again. This permission is vital for Mobile Grid Client to " +
							"work. Please got to the app's permission settings and enable the " +
							"phone (phone state) permission.");
			Permissions.check(
					this,
					permissions,
					"Please provide phone state permission for license handling. " +
							"This permission is vital for Mobile Grid Client to work.", options,
					new PermissionHandler() {
						@Override
						public void onDenied(Context ctx, ArrayList<String> deniedPermissions) {
							finish();
						}

						@Override
						public void onGranted() {
						}
					});
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop unbinds, so a return to this screen binds again. A second bind with the same
		// connection, as on the first start after onCreate, is harmless.
		bindService(new Intent(this, ConnectionService.class), mConnection,
				BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		try {
			// unbindService throws when no binding exists; swallowing the exception keeps onStop
			// from failing in that case.
			unbindService(mConnection);
		} catch (Exception exception) {
		}

		super.onStop();
	}

	/**
	 * Reloads the grid and location preferences whatever the request and result codes are.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Called when settings activity closes - load changed parameters
		loadPreferences();
	}

	/**
	 * On connection, checkServiceStatus may finish the activity at once if the service is already
	 * online; the service dialog is hidden afterwards.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the AIDL interface of the bound service
			LoginActivity.this.service = IConnectionService.Stub
					.asInterface(service);
			checkServiceStatus();
			hideDialog(progressDialogService);
		}

		// Called when the connection with the service disconnects
		// unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			LoginActivity.this.service = null;
		}
	};

	/**
	 * Registered with the service in startLoginCall. Its methods may run off the main thread,
	 * which is why every UI effect goes through runOnUiThread helpers.
	 */
	private IConnectionServiceCallback.Stub connectionServiceCallback = new IConnectionServiceCallback.Stub() {
		// The poller is stopped before evaluating, so it does not also evaluate the same result.
		// Nothing is evaluated once the activity is finishing.
		public void handleLogin(int status) throws RemoteException {
			// Evaluate the login result
			stopLoginPoller();
			if (!isFinishing())
				evaluateLoginStatus(status);
		}

		public void handleLogout() throws RemoteException {
			// When disconnecting, hide dialog
			hideDialog(progressDialogLogin);
		}

		public boolean handleDataObject(SLDO dataObject)
				throws RemoteException {
			// Returns false for every data object; this screen consumes none.
			return false;
		}

		@Override
		public void handleReconnect(int status, int attempt) {
		}

		// When the service reports the connection as made, the connecting dialog is swapped for
		// the logging-in dialog.
		@Override
		public void handleConnect(int status) throws RemoteException {
			// Start login
			if (status == ConnectionService.LOGIN_CONNECTED)
				displayDialogLoggingIn();
		}
	};

	private void checkServiceStatus() {
		// This method queries the service state to show the matching progress
		// dialog or to finish if the service is already connected
		int serviceStatus = 0;
		try {
			// If the call throws, including when service is null, the status stays 0.
			serviceStatus = service.getServiceStatus();
		} catch (Exception exception) {
		}
		switch (serviceStatus) {
		case ConnectionService.PROCESS_STATUS_CONNECTING:
			displayDialogConnecting();
			break;
		case ConnectionService.PROCESS_STATUS_LOGGINGIN:
			displayDialogLoggingIn();
			break;
		case ConnectionService.PROCESS_STATUS_ONLINE:
			// Result code 100 tells the calling activity that the service was already online, so
			// no login is needed.
			setResult(100);
			finish();
			break;
		}
	}

	private void showOfferLicenseDialog() {
		// Shows the connecting dialog, then fetches the offers on a worker thread, because
		// getLicenseCharges is a remote call. The dialog is built back on the UI thread.
		displayDialogConnecting();

		new Thread(new Runnable() {
			public void run() {
				LicenseMode[] modes = null;
				try {
					modes = service.getLicenseCharges();
				} catch (RemoteException exception) {
				}

				// A null list, meaning the call failed, and an empty list show different messages
				// and end the flow here.
				if (modes == null) {
					runOnUiThread(new Runnable() {
						public void run() {
							LinkifiedAlertDialog
									.show(LoginActivity.this,
											R.string.login_offerLicenseErrorLookingUpFeeTitle,
											R.string.login_offerLicenseErrorLookingUpFeeMessage);
						}
					});
					hideDialog(progressDialogLogin);
					return;
				}

				if (modes.length == 0) {
					runOnUiThread(new Runnable() {
						public void run() {
							LinkifiedAlertDialog
									.show(LoginActivity.this,
											R.string.login_offerLicenseCountZeroTitle,
											R.string.login_offerLicenseCountZeroMessage);
						}
					});
					hideDialog(progressDialogLogin);
					return;
				}

				// Both arrays get one extra slot: index 0 is the Please select placeholder, so
				// offer i lands at index i + 1. With 3 offers the spinner lists 4 entries.
				final ExtendedLicenseMode[] licenses = new ExtendedLicenseMode[modes.length + 1];
				final String[] licensesNames = new String[modes.length + 1];
				licenses[0] = new ExtendedLicenseMode(null, "Please select", "");
				licensesNames[0] = licenses[0].title;
				for (int i = 0; i < modes.length; ++i) {
					licenses[i + 1] = new ExtendedLicenseMode(modes[i]);

					// Create license capabilities text
					String duration = licenses[i + 1].getDurationString(LoginActivity.this);
					// The title joins the mode name, the word version and the duration text.
					licenses[i + 1].title = modes[i].name + " version, "
							+ duration;
					// Get "long" description
					Field licenseDescriptionField = null;
					// The description resource is looked up by reflection on R.string, using the
					// mode name as the field suffix. The static field's int value is the resource
					// id.
					try {
						licenseDescriptionField = R.string.class
								.getField("login_offerLicenseDescription_"
										+ licenses[i + 1].name);
					} catch (Exception exception) {
						exception.printStackTrace();
					}
					// If the lookup failed, the field is null, getInt throws, and the id stays 0.
					int licenseDescription = 0;
					try {
						licenseDescription = licenseDescriptionField
								.getInt(null);
					} catch (Exception exception) {
						exception.printStackTrace();
					}
					licenses[i + 1].description = getString(licenseDescription);
					// Fills the $DURATION and $PRICE placeholders in the description with this
					// offer's values.
					licenses[i + 1].description = licenses[i + 1].description
							.replace("$DURATION", duration);
					licenses[i + 1].description = licenses[i + 1].description
							.replace("$PRICE",
									Integer.toString(licenses[i + 1].price));

					licensesNames[i + 1] = licenses[i + 1].title;
				}

				// If the service reports a previous license version, a line about it is shown;
				// when the call fails or returns null that line is hidden.
				String previousVersion = null;
				try {
					previousVersion = service.getLicenseVersion();
				} catch (RemoteException exception) {
				}
				final String pv = previousVersion;

				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								LoginActivity.this);
						// Not cancelable, so the only ways out are the two buttons inside the
						// inflated layout.
						builder.setCancelable(false);
						builder.setTitle(R.string.login_offerLicenseTitle);
						View alertView = View
								.inflate(LoginActivity.this,
										R.layout.license_offer_dialog, null);
						builder.setView(alertView);
						final Spinner spinner = (Spinner) alertView
								.findViewById(R.id.spinner);
						final TextView introduction = (TextView) alertView
								.findViewById(R.id.introduction);
						introduction.setAutoLinkMask(Linkify.WEB_URLS
								| Linkify.EMAIL_ADDRESSES);
						introduction
								.setText(getString(
										R.string.login_offerLicenseIntroductionMessage)
										.replace(
												"$COUNT",
												Integer.toString(licenses.length)));
						introduction.setTextColor(getResources().getColor(
								R.color.common_dialogText));
						final TextView introductionPreviousVersion = (TextView) alertView
								.findViewById(R.id.previousVersion);
						if (pv == null) {
							introductionPreviousVersion
									.setVisibility(View.GONE);
						} else {
							introductionPreviousVersion
									.setVisibility(View.VISIBLE);
							introductionPreviousVersion
									.setText(getString(
											R.string.login_offerLicenseIntroductionPreviousVersion)
											.replace("$1", pv));
						}
						final TextView descriptionTextView = (TextView) alertView
								.findViewById(R.id.description);
						final Button buttonPositive = (Button) alertView
								.findViewById(R.id.posButton);
						final Button buttonNegative = (Button) alertView
								.findViewById(R.id.negButton);

						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								LoginActivity.this,
								android.R.layout.simple_spinner_item,
								licensesNames);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(adapter);
						spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							public void onItemSelected(
									AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
								// ArrayAdapter item ids equal positions, so the selected id
								// indexes licenses directly, with the placeholder at 0.
								ExtendedLicenseMode licenseMode = licenses[(int) spinner
										.getSelectedItemId()];
								descriptionTextView
										.setText(licenseMode.description);
							}

							public void onNothingSelected(
									AdapterView<?> arg0) {

							}
						});

						builder.setOnCancelListener(new Dialog.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
						buttonNegative.setText(R.string.common_abort);
						buttonNegative
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// Aborting the offer closes the login screen as well.
										finish();
									}
								});
						buttonPositive.setText(R.string.common_continue);
						buttonPositive
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// Only allow paying if a Second Life
										// grid is selected
										String[] gridUris = getResources()
												.getStringArray(
														R.array.grid_uris);
										// Payment is allowed only when the grid URI equals the
										// first grid_uris entry. Otherwise a notice appears and
										// the offer dialog stays open.
										if (grid.getUri().equals(
												gridUris[0]) == false) {
											LinkifiedAlertDialog
													.show(
															LoginActivity.this,
															R.string.login_loginToSecondLifeForPaymentTitle,
															R.string.login_loginToSecondLifeForPaymentMessage)
													.setCancelable(false);
											return;
										}

										// Check pay license selection
										if (licenses[(int) spinner
												.getSelectedItemId()].id == 0) {
											// The placeholder is rejected through its id of 0, and
											// the spinner background is tinted red to mark the
											// missing choice.
											LinkifiedAlertDialog
													.show(
															LoginActivity.this,
															"No license selected",
															"Please select a license!")
													.setCancelable(false);
											spinner.getBackground()
													.setColorFilter(Color.RED,
															PorterDuff.Mode.SRC_ATOP);
											return;
										}

										// The confirmation text fills in the selected title, its
										// price, and the avatar name from the last parseUsername
										// call.
										String payDialogMessage = getString(
												R.string.login_offerLicensePayDialogMessage)
												.replace(
														"$VERSION",
														licenses[(int) spinner
																.getSelectedItemId()].title)
												.replace(
														"$AMOUNT",
														Integer.toString(licenses[(int) spinner
																.getSelectedItemId()].price))
												.replace("$AVATAR",
														firstname + " "
																+ lastname);
										String payDialogPayButton = getString(
												R.string.login_offerLicensePayDialogPayButton)
												.replace(
														"$AMOUNT",
														Integer.toString(licenses[(int) spinner
																.getSelectedItemId()].price));

										AlertDialog.Builder builder = new AlertDialog.Builder(
												LoginActivity.this);
										builder.setTitle(
												R.string.login_offerLicensePayDialogTitle);
										builder.setMessage(payDialogMessage);
										builder.setPositiveButton(
												payDialogPayButton,
												new DialogInterface.OnClickListener() {

													public void onClick(
															DialogInterface dialog,
															int which) {
														// Confirming runs the whole login chain again with
														// the chosen license and no terms flags.
														login(
																licenses[(int) spinner
																		.getSelectedItemId()],
																false, false);
													}
												});
										builder.setNegativeButton(
												R.string.common_abort,
												new DialogInterface.OnClickListener() {

													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												});
										builder.setCancelable(false);
										builder.show();
									}
								});
						builder.show();
					}
				});
			}
		}).start();
	}

	/**
	 * Waits five seconds, then reads the service status once per second. On online or offline it
	 * clears its own field and evaluates the service's login status. This backs up the handleLogin
	 * callback, and each path stops the poller before evaluating. The synchronized block keeps two
	 * starts from interleaving the field write and the thread start.
	 */
	private void startLoginPoller() {
		synchronized (this) {
			loginPoller = new Thread(new Runnable() {
				public void run() {
					try {
						// Wait five seconds before starting polling
						Thread.sleep(5000);
						Thread th = Thread.currentThread();
						// A later startLoginPoller replaces the field, so an older thread sees a
						// mismatch on its next pass and ends.
						while (loginPoller == th) {
							if (service != null) {
								int status = service
										.getServiceStatus();
								if (status == ConnectionService.PROCESS_STATUS_ONLINE || status == ConnectionService.PROCESS_STATUS_OFFLINE) {
									loginPoller = null;

									if (isFinishing() == false) {
										evaluateLoginStatus(service
												.getLoginStatus());
									}

									// Exit
									return;
								}
							}

							// Sleep one second
							Thread.sleep(1000);
						}
					} catch (Exception exception) {
					}
				}
			});
			loginPoller.start();
		}
	}

	/**
	 * Only clears the field. The poller notices at its next check, that is after its initial
	 * five-second wait or within about one second while polling.
	 */
	private void stopLoginPoller() {
		loginPoller = null;
	}

	private void evaluateLoginStatus(final int loginStatus) {
		// The whole evaluation runs on the UI thread, because the callers include binder and
		// poller threads.
		runOnUiThread(new Runnable() {
			public void run() {
				switch (loginStatus) {
				// Check if connection was successful
				case 2:
					// Codes 2 and 4 are passed back unchanged as the activity result before
					// finishing.
					setResult(2);
					finish();
					break;

				case 4:
					setResult(4);
					finish();
					break;

				// Check if the Second Life ToS has to be accepted
				case -12:
					// Get the Second Life TCS
					try {
						// Keeps the terms text for login2_retrieveToSIfNeeded, then runs login
						// again with the Second Life terms flag set. Code -13 does the same with
						// the read-critical flag.
						secondLifeTosOrReadCriticalText = service
								.getLoginDialogMessage();
					} catch (RemoteException exception) {
					}
					login(requestedLicense, true, false);
					break;

				// Check if the Second Life Read Critical TCS has to be
				// accepted
				case -13:
					// Get the Second Life read critical
					try {
						secondLifeTosOrReadCriticalText = service
								.getLoginDialogMessage();
					} catch (RemoteException exception) {
					}
					login(requestedLicense, false, true);
					break;

				default:
					// Remaining codes are handled here. A code not listed does nothing, and the
					// progress dialog stays up.
					switch (loginStatus) {
					// Client version refused
					case -11:
						finish();
						break;

					// Wrong login data
					case -1:
						String loginMesage = null;
						try {
							loginMesage = service.getLoginDialogMessage();
						} catch (RemoteException exception) {
						}
						hideDialog(progressDialogLogin);
						try {
							// A message from the server takes priority. Without one, the text
							// depends on whether the start location is the keyword last or home or
							// a custom location, and only the custom case also uploads the logcat
							// in the background.
							if (loginMesage != null && loginMesage.length() > 0) {
								LinkifiedAlertDialog
										.show(LoginActivity.this,
												R.string.login_alertTitleSorry,
												getText(
														R.string.login_alertErrorLogindataWrongDataWithMessage)
														.toString().replace(
																"$1",
																loginMesage));
							} else if (location.equalsIgnoreCase("home") ||
									location.equalsIgnoreCase("last")) {
								LinkifiedAlertDialog
										.show(LoginActivity.this,
												R.string.login_alertTitleSorry,
												getText(R.string.login_alertErrorLogindataWrongData));
							} else {
									LinkifiedAlertDialog
											.show(LoginActivity.this,
													R.string.login_alertTitleSorry,
													getText(R.string.login_alertErrorLogindataWrongDataCustomStartLocation));
								new Thread() {
									public void run() {
										OnlineStacktraceExceptionHandler
												.uploadLogcat(
														getBaseContext(),
														"Error 113 logcat");
									}
								}.start();
							}
						} catch (BadTokenException exception) {
							// Showing a dialog for a window that is already gone raises
							// BadTokenException; it is printed rather than rethrown.
							exception.printStackTrace();
						}
						break;

					// Server problem
					case -10:
						String severMessage = null;
						try {
							severMessage = service.getLoginDialogMessage();
						} catch (RemoteException exception) {
						}
						String text;
						// A missing or empty server message selects the text variant without the
						// $1 placeholder.
						if (severMessage == null
								|| severMessage.length() == 0)
							text = getText(
									R.string.login_alertErrorServerProblemNoAdditionalMessage)
									.toString();
						else
							text = getText(
									R.string.login_alertErrorServerProblem)
									.toString().replace("$1", severMessage);
						hideDialog(progressDialogLogin);
						try {
							LinkifiedAlertDialog
									.show(LoginActivity.this,
											R.string.login_alertTitleSorry,
											text);
						} catch (BadTokenException exception) {
							exception.printStackTrace();
						}
						break;

					// No response from login server
					case -3:
						String loginErrorMessage = null;
						try {
							loginErrorMessage = service.getLoginDialogMessage();
						} catch (RemoteException exception) {
						}
						String msg;
						if (loginErrorMessage != null
								&& loginErrorMessage.length() > 0) {
							// A server message is appended to the base text after a blank line;
							// otherwise the no-additional-message text is appended.
							msg = "\n\n" + loginErrorMessage;
						} else {
							msg = getText(
									R.string.login_alertErrorLogindataNoServerResponseNoAdditionalMessage)
									.toString();
						}
						hideDialog(progressDialogLogin);
						try {
							LinkifiedAlertDialog
									.show(LoginActivity.this,
											R.string.login_alertTitleSorry,
											getText(
													R.string.login_alertErrorLogindataNoServerResponse)
													.toString() + msg);
						} catch (BadTokenException exception) {
							exception.printStackTrace();
						}
						break;

					// Connection error
					case -4:
						hideDialog(progressDialogLogin);
						try {
							LinkifiedAlertDialog
									.show(LoginActivity.this,
											R.string.login_alertTitleSorry,
											getText(R.string.login_alertErrorConnection));
							new Thread() {
								public void run() {
									OnlineStacktraceExceptionHandler
											.uploadLogcat(getBaseContext(),
													"Error 104 logcat");
								}
							}.start();
						} catch (BadTokenException exception) {
							exception.printStackTrace();
						}
						break;

					// Undefined error
					case 100: hideDialog(progressDialogLogin);
					try {
						LinkifiedAlertDialog
								.show(LoginActivity.this,
										R.string.login_alertTitleSorry,
										getText(R.string.login_alertErrorUnknown));
					} catch (BadTokenException exception) {
						exception.printStackTrace();
					}
					break;

					// License creation error 108
					case -8:
						hideDialog(progressDialogLogin);
						try {
							LinkifiedAlertDialog
									.show(LoginActivity.this,
											R.string.login_alertTitleSorry,
											getText(R.string.login_alertErrorLicenseCreation108));
							new Thread() {
								public void run() {
									OnlineStacktraceExceptionHandler
											.uploadLogcat(getBaseContext(),
													"Error 108 logcat");
								}
							}.start();
						} catch (BadTokenException exception) {
							exception.printStackTrace();
						}
						break;

					// Insufficient Money
					case -7:
						hideDialog(progressDialogLogin);
						try {
							LinkifiedAlertDialog
									.show(
											LoginActivity.this,
											R.string.login_alertLicenseInsufficientMoneyTitle,
											getText(R.string.login_alertLicenseInsufficientMoneyMessage))
									.setCancelable(false);
						} catch (BadTokenException exception) {
							exception.printStackTrace();
						}
						break;

					// Internal license error
					case -6:
						hideDialog(progressDialogLogin);
						try {
							LinkifiedAlertDialog
									.show(LoginActivity.this,
											R.string.login_alertLicenseErrorInternalTitle,
											getText(R.string.login_alertLicenseErrorInternalMessage));
						} catch (BadTokenException exception) {
							exception.printStackTrace();
						}
						break;

					// Error on charging the account
					case -5:
						hideDialog(progressDialogLogin);
						try {
							LinkifiedAlertDialog
									.show(LoginActivity.this,
											R.string.login_alertLicenseErrorChargingTitle,
											getText(R.string.login_alertLicenseErrorChargingMessage));
						} catch (BadTokenException exception) {
							exception.printStackTrace();
						}
						break;

					// License invalid - Fetch license expiration and offer
					// applying a new license
					case -2:
						// Reads the license expiration and version. An expiration of 0 or less,
						// which includes a failed call, shows the expiration error and stops.
						long expiration = 0;
						String licenseVersion = "";
						try {
							expiration = service.getLicenseExpiration();
							licenseVersion = service.getLicenseVersion();
						} catch (Exception exception) {
						}
						hideDialog(progressDialogLogin);
						if (expiration <= 0) {
							LinkifiedAlertDialog
									.show(LoginActivity.this,
											R.string.login_alertLicenseGetExpirationErrorTitle,
											getText(R.string.login_alertLicenseGetExpirationErrorMessage));
							break;
						}

						// Write new license validity / version
						SharedPreferences.Editor editor = getSharedPreferences(
								"MGC", MODE_PRIVATE).edit();
						// Stored so that the next onCreate builds FeatureManager from this
						// version. The dialog text below formats the expiration, in milliseconds,
						// with MainActivity.stdDateFormat into $1.
						editor.putLong("LicenseValidity", expiration);
						editor.putString("LicenseVersion", licenseVersion);
						editor.commit();

						// Set featuremanager
						featureManager = new FeatureManager(licenseVersion);

						// Display message
						String message = getText(
								R.string.login_alertLicenseInvalidMessage)
								.toString().replace(
										"$1",
										MainActivity.stdDateFormat
												.format(new Date(expiration)));
						Dialog dlg = LinkifiedAlertDialog.show(
								LoginActivity.this,
								R.string.login_alertLicenseInvalidTitle,
								message, 0, R.string.common_continue);
						dlg.setCancelable(false);
						// Dismissing the notice opens the license offer flow.
						dlg.setOnDismissListener(new Dialog.OnDismissListener() {
							public void onDismiss(DialogInterface di) {
								showOfferLicenseDialog();
							}
						});
						break;
					}
				}
			}
		});
	}

	private boolean parseUsername(String text) {
		// Both names are cleared first, so a rejected name leaves them empty. The name returned by
		// AvatarInfo must match one of three patterns of letters, digits and hyphens: two words
		// with one space, two words with a dot, or a single word.
		firstname = "";
		lastname = "";
		AvatarInfo avatarInfo = new AvatarInfo(new UUID(0, 0), text);
		String teststr = avatarInfo.getName();
		// Try 'firstname lastname'
		if (Pattern.matches("^[a-zA-Z0-9-]+ [a-zA-Z0-9-]+$", teststr) == false) {
			// Try 'firstname.lastname'
			if (Pattern.matches("^[a-zA-Z0-9-]+\\.[a-zA-Z0-9-]+$", teststr) == false) {
				// Try 'firstname' (Resident assumed as lastname)
				if (Pattern.matches("^[a-zA-Z0-9-]+$", teststr) == false) {
					// No match
					return false;
				}
			}
		}
		// With a space, the text splits at the first space: Jane Doe gives firstname Jane and
		// lastname Doe. Without a space the whole text becomes firstname and Resident is used as
		// lastname.
		if (teststr.indexOf(" ") >= 0) {
			try {
				firstname = teststr.substring(0, teststr.indexOf(" ")).trim();
				lastname = teststr.substring(teststr.indexOf(" "),
						teststr.length()).trim();
			} catch (IndexOutOfBoundsException exception) {
			}
		} else {
			firstname = teststr;
			lastname = "Resident";
		}

		// Match
		return true;
	}

	/**
	 * Runs on the UI thread and refuses early, in order: a grid other than the first grid_uris
	 * entry while OpenSim support is off, then an unavailable license code. A RemoteException from
	 * the license check is swallowed and login goes on.
	 */
	private void login(final LicenseMode requestedLicense,
			final boolean showSecondLifeTOS,
			final boolean showSecondLifeReadCritical) {
		// Check grid support
		if (featureManager.opensimSupportEnabled == false) {
			String[] gridUris = getResources().getStringArray(R.array.grid_uris);
			if (grid.getUri().equals(gridUris[0]) == false) {
				LinkifiedAlertDialog
						.show(LoginActivity.this,
								R.string.login_noSupportForOpenSimTitle,
								R.string.login_noSupportForOpenSimMessage);
				return;
			}
		}
		// Check if a license code can be obtained
		try {
			if (service.isLicenseCodeAvailable() == false) {
				LinkifiedAlertDialog
						.show(LoginActivity.this,
								R.string.login_alertTitleSorry,
								getText(R.string.login_alertErrorLicenseCreation107));
				return;
			}
		} catch (RemoteException exception) {
		}
		displayDialogConnecting();

		// Save the requested license
		this.requestedLicense = requestedLicense;

		// Parse input string into different variables
		String fullUsername = inputName.getText().toString().trim();
		password = inputPassword.getText().toString().trim();
		remember = inputRemember.isChecked();
		// A name that matches none of the patterns, or an empty trimmed password, hides the dialog
		// and shows the login data message.
		if (parseUsername(fullUsername) == false || password.length() <= 0) {
			hideDialog(progressDialogLogin);
			LinkifiedAlertDialog.show(LoginActivity.this,
					R.string.login_alertLoginDataTitle,
					R.string.login_alertLoginDataMessage);
			return;
		}
		// When remember is ticked the credentials are stored; unticked wipes the whole Login
		// preferences file.
		if (remember)
			saveSettings();
		else
			clearSettings();

		// A license string such as abc#000 or abc# matches ^[a-z]+#0*$ and is treated as a zero
		// code, which stops login.
		String licenseString = LicenseManager.getLicenseString(this);
		if (licenseString == null
				|| Pattern.matches("^[a-z]+#0*$", licenseString)) {
			hideDialog(progressDialogLogin);

			LinkifiedAlertDialog
					.show(LoginActivity.this,
							R.string.login_offerLicenseZeroLicenseCodeTitle,
							R.string.login_offerLicenseZeroLicenseCodeMessage)
					.setCancelable(false);
			return;
		}

		login2_retrieveToSIfNeeded(requestedLicense, showSecondLifeTOS,
				showSecondLifeReadCritical);
	}

	private void login2_retrieveToSIfNeeded(
			final LicenseMode requestLicense,
			final boolean showSecondLifeTOS,
			final boolean showSecondLifeReadCritical) {
		// On a worker thread, decides which terms dialogs are needed. The MGC terms and the Second
		// Life text are gathered on two more threads in parallel and joined before the UI
		// continues.
		displayDialogConnecting();

		// If the user requested a license invalidate the mgc tos
		if (requestLicense != null) {
			// Removing the accepted flag makes a license request fetch and show the MGC terms
			// again.
			SharedPreferences.Editor editor = getSharedPreferences("MGC",
					MODE_PRIVATE).edit();
			editor.remove("TosMgcAccepted");
			editor.commit();
		}

		// Start background thread
		new Thread(new Runnable() {
			public void run() {
				// Download tos objects
				final TOSData mgcTOS = new TOSData(TOSData.TYPE_MGC);
				TOSData slTOS = null;
				boolean isSecondLifeGrid = false;
				// noinspection EmptyCatchBlock
				try {
					isSecondLifeGrid = service.isSecondLifeGrid(grid.getUri());
				} catch (RemoteException exception) {
				}
				// A Second Life terms object is created only on a Second Life grid and only when a
				// flag asks for it. If the grid check call fails, the grid counts as not Second
				// Life.
				if (isSecondLifeGrid) {
					if (showSecondLifeTOS)
						slTOS = new TOSData(TOSData.TYPE_SL_TOS);
					else if (showSecondLifeReadCritical)
						slTOS = new TOSData(TOSData.TYPE_SL_RC);
				}

				// Check if the mgc ToS have to be retrieved from the service
				// or if the user already accepted a version
				final SharedPreferences prefs = getSharedPreferences("MGC",
						MODE_PRIVATE);
				Thread mgcThread = new Thread(new Runnable() {
					public void run() {
						String oldTos = prefs.getString("TosMgcContent", null);
						boolean acceptanceType = prefs.getBoolean(
								"TosMgcAccepted", false);
						// The terms are fetched unless both a stored text and the accepted flag
						// exist. The result is 1 for a non-empty text; -1 for an empty or null
						// text or a remote failure; 0 when the terms were already accepted.
						if (oldTos == null || acceptanceType == false) {
							// Retrieve TOS
							try {
								mgcTOS.tos = service.getEula();
								if (mgcTOS.tos != null && mgcTOS.tos.length() > 0)
									mgcTOS.result = 1;
								else
									mgcTOS.result = -1;
							} catch (RemoteException exception) {
								mgcTOS.tos = null;
								mgcTOS.result = -1;
							}
						} else {
							// A TOS has already been accepted
							mgcTOS.tos = null;
							mgcTOS.result = 0;
						}
					}
				});
				// Check if the SL ToS or Read Critical text is available
				final TOSData finalSlTOS = slTOS;
				Thread slThread = new Thread(new Runnable() {
					public void run() {
						if (showSecondLifeTOS || showSecondLifeReadCritical) {
							// Uses the text kept by evaluateLoginStatus instead of a remote call.
							if (secondLifeTosOrReadCriticalText != null
									&& secondLifeTosOrReadCriticalText.length() > 0) {
								finalSlTOS.tos = secondLifeTosOrReadCriticalText;
								finalSlTOS.result = 1;
							} else {
								finalSlTOS.result = -1;
							}
						} else {
							finalSlTOS.tos = null;
							finalSlTOS.result = 0;
						}
					}
				});

				// Start the two threads
				mgcThread.start();
				// The Second Life thread starts only when slTOS exists, because its body writes
				// into finalSlTOS. Joining a thread that was never started returns at once.
				if (slTOS != null)
					slThread.start();

				// Wait for termination of the threads
				try {
					mgcThread.join();
					slThread.join();
				} catch (InterruptedException exception) {
					// An interrupt marks both texts as failed, so the UI step reports an error.
					if (slTOS != null)
						slTOS.result = -1;
					mgcTOS.result = -1;
				}

				// Continue with GUI thread
				runOnUiThread(new Runnable() {
					public void run() {
						// An MGC failure is reported before a Second Life failure. Then the MGC
						// terms are shown first, chaining to the Second Life text through
						// getEulaListener. When neither text needs showing, the login call starts
						// directly.
						hideDialog(progressDialogLogin);

						// Check for errors
						if (mgcTOS.result == -1) {
							LinkifiedAlertDialog
									.show(LoginActivity.this,
											R.string.login_alertTitleSorry,
											getText(R.string.login_alertErrorMGCTOSDownload));
							new Thread() {
								public void run() {
									OnlineStacktraceExceptionHandler
											.uploadLogcat(getBaseContext(),
													"Error 105 logcat");
								}
							}.start();
							return;
						} else if (finalSlTOS != null && finalSlTOS.result == -1) {
							LinkifiedAlertDialog
									.show(LoginActivity.this,
											R.string.login_alertTitleSorry,
											getText(R.string.login_alertErrorSLTOSDownload));
							new Thread() {
								public void run() {
									OnlineStacktraceExceptionHandler
											.uploadLogcat(getBaseContext(),
													"Error 106 logcat");
								}
							}.start();
							return;
						}

						// Start EULA dialogs showing the MGC ToS and the
						// SecondLife ToS or Read Critical
						if (mgcTOS.result == 1) {
							// Both entries are passed so the listener can show the Second Life
							// text next; finalSlTOS may be null here.
							EulaDialog.show(
									LoginActivity.this,
									mgcTOS.getTitle(),
									mgcTOS.tos,
									getEulaListener(new TOSData[] { mgcTOS,
											finalSlTOS }, requestLicense));
							return;
						} else if (finalSlTOS != null &&
								finalSlTOS.result == 1) {
							EulaDialog.show(
									LoginActivity.this,
									finalSlTOS.getTitle(),
									finalSlTOS.tos,
									getEulaListener(new TOSData[] { finalSlTOS },
											requestLicense));
							return;
						}

						startLoginCall(requestLicense, false);
					}
				});
			}
		}).start();
	}

	private EulaDialog.OnEulaListener getEulaListener(final TOSData[] data,
			final LicenseMode requestLicense) {
		// In data, index 0 is the terms just shown and index 1, if present, the next one. Only
		// index 0 is saved as accepted.
		return new EulaDialog.OnEulaListener() {

			public void onEulaAccepted(final String tosType) {
				// Save ToS
				data[0].saveTOSAccepted();

				// Show the next pending ToS, if any
				for (int i = data.length - 1; i >= 0; --i) {
					// With {mgc, sl} and an sl result of 1, i = 1 copies data[1] into a
					// one-element array and shows it. That listener's data is {sl}; its loop finds
					// nothing and calls startLoginCall with true, because data[0] is a Second Life
					// type. With {mgc, null} the loop falls through and passes false.
					TOSData[] newData = new TOSData[i];
					System.arraycopy(data, data.length - i, newData, 0, i);
					if (newData.length > 0 && newData[0] != null
							&& newData[0].result == 1) {
						// Display the ToS dialog
						EulaDialog.show(
								LoginActivity.this,
								data[1].getTitle(),
								data[1].tos,
								getEulaListener(newData, requestLicense));
						return;
					}
				}

				startLoginCall(requestLicense, data[0].type == TOSData.TYPE_SL_TOS
						|| data[0].type == TOSData.TYPE_SL_RC);
			}

			// Declining any terms text closes the login screen.
			public void onEulaDeclined() {
				hideDialog(progressDialogLogin);
				finish();
			}
		};
	}

	private void startLoginCall(LicenseMode requestLicense,
			boolean secondLifeTOSReadCriticalAccepted) {
		try {
			// The poller and the callback are set up before service.login, so a result reported
			// during the login call reaches one of them.
			displayDialogConnecting();
			startLoginPoller();
			service.setCallback(connectionServiceCallback);
			// Outside Second Life the statement counts as accepted
			boolean secondLifeStatementAccepted = secondLifeTOSReadCriticalAccepted;
			if (service.isSecondLifeGrid(grid.getUri()) == false)
				secondLifeStatementAccepted = true;
			service.login(firstname, lastname, password, requestLicense, grid,
					location, secondLifeStatementAccepted);
		} catch (RemoteException exception) {
		}
	}

	private void saveSettings() {
		SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("firstname", firstname);
		// Resident is stored as an empty last name, so loadSettings shows only the first name, and
		// parseUsername turns that back into Resident.
		if (lastname.equals("Resident"))
			editor.putString("lastname", "");
		else
			editor.putString("lastname", lastname);
		editor.putString("password", password);
		editor.putBoolean("remember", remember);
		editor.commit();
	}

	private void clearSettings() {
		SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Removes every key in the Login file, including the remember flag.
		editor.clear();
		editor.commit();
	}

	private void loadSettings() {
		SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
		String name = prefs.getString("firstname", "");
		// Joins the stored names with a space and trims, so an empty last name leaves only the
		// first name in the field.
		name = name + " " + prefs.getString("lastname", "");
		inputName.setText(name.trim());
		inputPassword.setText(prefs.getString("password", ""));
		inputRemember.setChecked(prefs.getBoolean("remember", false));
		loadPreferences();
	}

	private void loadPreferences() {
		// Get the settings from the preferences
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		final String[] gridNames = getResources().getStringArray(
				R.array.grid_names);

		// Load grid
		String grid = preferences.getString("gridName",
				getResources().getStringArray(R.array.grid_names)[0]);
		String gridUri;
		// The last grid_names entry stands for a custom grid. Its URI comes from gridCustomUri and
		// is also used as the displayed name.
		if (grid.equals(gridNames[gridNames.length - 1])) {
			// Custom grid to be used - read uri from preferences
			grid = preferences.getString("gridCustomUri", "");
			gridUri = grid;
		} else {
			// Standard grid - map uri to name
			String[] uris = getResources().getStringArray(R.array.grid_uris);
			gridUri = "";
			int i;
			// A name not found in grid_names leaves gridUri empty.
			for (i = 0; i < gridNames.length; ++i) {
				if (gridNames[i].equals(grid)) {
					gridUri = uris[i];
					break;
				}
			}
		}
		// An empty name or URI falls back to the first grid entry, for example a custom grid whose
		// URI was never entered.
		if (grid.length() <= 0 || gridUri.length() <= 0) {
			grid = getResources().getStringArray(R.array.grid_names)[0];
			gridUri = getResources().getStringArray(R.array.grid_uris)[0];
		}
		inputGrid.setText(grid);
		this.grid = new GridEntry(grid, gridUri);

		String[] locationTypes = getResources().getStringArray(
				R.array.loginPreferences_startLocationTypeListEntryValues);
		String[] texts = getResources().getStringArray(
				R.array.loginPreferences_startLocationTypeListEntries);
		String startLocation;
		location = preferences.getString("startLocationType", locationTypes[0]);
		// last and home map to the first two entry texts. Any other value takes the custom
		// location text, which then also becomes the value sent to the service.
		if (location.equals("last")) {
			startLocation = texts[0];
		} else if (location.equals("home")) {
			startLocation = texts[1];
		} else {
			startLocation = preferences.getString("startLocationCustom", "");
			location = startLocation;
		}
		// An empty custom location falls back to the first location type.
		if (startLocation.length() <= 0 || location.length() <= 0) {
			location = locationTypes[0];
			startLocation = texts[0];
		}
		inputLocation.setText(startLocation);
	}

	private void displayDialogConnecting() {
		// Dismisses the current login dialog before showing a new one. The catch covers the first
		// call, when the field is still null.
		runOnUiThread(new Runnable() {
			public void run() {
				// noinspection EmptyCatchBlock
				try {
					progressDialogLogin.dismiss();
				} catch (Exception exception) {
				}
				progressDialogLogin = ProgressDialog
						.show(LoginActivity.this,
								null,
								getText(R.string.login_connectingPleaseWait),
								true, false);
			}
		});
	}

	private void displayDialogLoggingIn() {
		runOnUiThread(new Runnable() {
			public void run() {
				// noinspection EmptyCatchBlock
				try {
					progressDialogLogin.dismiss();
				} catch (Exception exception) {
				}
				progressDialogLogin = ProgressDialog
						.show(LoginActivity.this, null,
								getText(R.string.login_loggingInPleaseWait),
								true, false);
			}
		});
	}

	private void hideDialog(final Dialog dialog) {
		// The dialog reference is captured at call time and dismissed on the UI thread; the catch
		// ignores a null or already dismissed dialog.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					dialog.dismiss();
				} catch (Exception exception) {
				}
			}
		});
	}

	public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 101;

	/**
	 * Helper class for managing EULA type dialogs.
	 *
	 */
	private class TOSData {
		/**
		 * Each instance describes one terms text: tos holds the text, result its state as listed
		 * next to the field, and type which terms it is.
		 */
		public String tos = null;
		public int result = -2; // -1 == not downloaded, 0 == not
		// needed, 1 == downloaded, -2 == uninitialized
		public int type;
		public static final int TYPE_MGC = 1;
		public static final int TYPE_SL_TOS = 2;
		public static final int TYPE_SL_RC = 3;

		public TOSData(int type) {
			this.type = type;
		}

		// Called when this eula has been accepted
		public void saveTOSAccepted() {
			// Only MGC acceptance is persisted, storing the text and the flag that
			// login2_retrieveToSIfNeeded checks. Second Life acceptance is passed to service.login
			// instead.
			if (type == TYPE_MGC) {
				SharedPreferences.Editor editor = getSharedPreferences("MGC",
						MODE_PRIVATE).edit();
				editor.putString("TosMgcContent", tos);
				editor.putBoolean("TosMgcAccepted", true);
				editor.commit();
			}
		}

		public String getTitle() {
			// Both Second Life types share one title; any other type returns null.
			switch (type) {
				case TYPE_MGC:
					return getText(R.string.tos_title_mgc).toString();
				case TYPE_SL_TOS:
				case TYPE_SL_RC:
					return getText(R.string.tos_title_sl_tos).toString();
			}
			return null;
		}
	}

}
