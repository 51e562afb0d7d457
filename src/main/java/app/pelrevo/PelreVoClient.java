/*
 * Sends JSON requests as HTTP POSTs to endpoints on four base URLs (api, update, logging and
 * production database) and hands the decoded responses to callbacks as JSON objects, arrays, raw
 * strings or booleans. Most calls attach the stored credentials as an "auth" object next to a
 * "payload" or "mach" member, so setCredentials must be called before them. postJson and
 * postForString are the shared send paths, while the authentication, consent and registration
 * calls decode their own responses. Failures while sending or decoding go to callback.onError.
 * Methods without a try block instead throw errors raised before posting, such as missing
 * credentials, to their caller.
 */
package app.pelrevo;

import android.util.Log;

import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.lib.misc.utils.misc.exceptions.AuthenticationFailedException;
import com.misarex.lib.misc.utils.misc.exceptions.CredentialsMissingException;
import com.misarex.lib.misc.utils.misc.exceptions.RegistrationFailedException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Credentials;
import app.callback.ForwardingCallback;
import app.callback2.Callback;
import app.net.HttpClient;
import codec.RetryPolicy;
import app.utils.MainThreadCallback;

/**
 * Client for the MACH cloud service.
 */
public class PelreVoClient {
	/**
	 * Log tag, also embedded in the CredentialsMissingException message that checkCredentials
	 * builds.
	 */
	private static final String TAG = "PelreVo";

	/**
	 * Transport for every request; each method hands it a serialized JSON string and a String
	 * callback.
	 */
	private final HttpClient httpClient;
    /**
     * Base for the account, consent, producer, sensor and mach-basic endpoints, and the value
     * isCustomServer inspects.
     */
    private final String apiUrl;
    /**
     * Base for the update endpoints: downloadUpdate, updatesAvailable and their lte variants,
     * updateInit, downloadUpdatePart and fetchUpdateVersions.
     */
    private final String updateUrl;
	/**
	 * Base for logValue; unlike the other bases it is joined by plain concatenation rather than
	 * RetryPolicy.resolveUrl.
	 */
	private final String loggingUrl;
	/**
	 * Base for the production database calls: queryMachDb, getQrContent and
	 * registerProductionSensor.
	 */
	private final String machDbUrl;

	/**
	 * Stores the collaborators as given; credentials are not part of construction and stay null
	 * until setCredentials is called.
	 */
	public PelreVoClient(HttpClient httpClient, String apiUrl, String updateUrl, String loggingUrl, String machDbUrl) {
		this.httpClient = httpClient;
		this.apiUrl = apiUrl;
		this.updateUrl = updateUrl;
		this.loggingUrl = loggingUrl;
		this.machDbUrl = machDbUrl;
	}

    /**
     * Shared send path for JSON-object responses. A null or empty body is reported as
     * onSuccess(null), so callers must accept a null result; any other body is parsed into a
     * JSONObject, and a parse failure goes to onError. Because the try also covers
     * callback.onSuccess, an exception thrown in the caller's own success handler is reported to
     * that same callback's onError. Only onSuccess is overridden here; the error path is left to
     * ForwardingCallback.
     */
    private void postJson(String url, JSONObject json, long timeout, final Callback<JSONObject> callback) {
        httpClient.post(url, json.toString(), timeout, new ForwardingCallback<String>(callback) {
			@Override
			public void onSuccess(String response) {
                try {
                    if (response == null || response.isEmpty()) {
                        callback.onSuccess(null);
                    } else {
						JSONObject resultJson = new JSONObject(response);
						callback.onSuccess(resultJson);
                    }
                } catch (Throwable e) {
					callback.onError(e);
                }
			}
		});
    }

    /**
     * Like postJson but passes the raw body on unparsed, with a fixed timeout of 15000; used by
     * the production database string queries.
     */
    private void postForString(String url, JSONObject json, final Callback<String> callback) {
        httpClient.post(url, json.toString(), 15000, new ForwardingCallback<String>(callback) {
			@Override
			public void onSuccess(String response) {
				callback.onSuccess(response);
			}
		});
    }

    /**
     * Set only through setCredentials and read by buildAuth whenever a request is built, so a
     * later setCredentials changes the auth of every request built after it.
     */
    private Credentials credentials;

    /**
     * Produces {"auth": {...}, "payload": payloadJson}. The credential check runs first, so
     * CredentialsMissingException propagates to the caller of the public method unless that method
     * catches it. A JSONException from put is rethrown unchecked.
     */
    private JSONObject wrapWithAuthPayload(JSONObject payloadJson) {
        checkCredentials();
        try {
            JSONObject authJson = buildAuth();
            JSONObject wrapperJson = new JSONObject();
            wrapperJson.put("auth", authJson);
            wrapperJson.put("payload", payloadJson);
            return wrapperJson;
        } catch (JSONException e) {
			throw new RuntimeException(e);
        }
    }

    private void checkCredentials() {
        Log.v(TAG, "checking credentials");
        if (credentials == null) {
            Log.w(TAG, "Credentials not defined! Throwing error!");
			throw new CredentialsMissingException("Credentials missing in " + TAG + "!");
        }
    }

    /**
     * Reads credentials without a null check, so callers that skip checkCredentials rely on
     * setCredentials having been called.
     */
    private JSONObject buildAuth() throws JSONException {
        JSONObject authJson = new JSONObject();
        authJson.put("username", credentials.getUsername());
        authJson.put("password", credentials.getPassword());
        return authJson;
    }

    /**
     * Same auth block as wrapWithAuthPayload, but the body goes under "mach" and there is no
     * credential check; the JSONException is left for the caller to route to onError.
     */
    private JSONObject wrapWithAuthMach(JSONObject machJson) throws JSONException {
        JSONObject authJson = buildAuth();
        JSONObject wrapperJson = new JSONObject();
        wrapperJson.put("auth", authJson);
        wrapperJson.put("mach", machJson);
        return wrapperJson;
    }

    /* - - - - - - - - - -
    MACH webserver methods
     */

    /**
     * Sends a command payload to the cloud to have it signed.
     * @param payloadJson the contents of the command payload
     * @param callback called with the cloud's response
     */
    public void signCommand(JSONObject payloadJson, Callback<JSONObject> callback) {
        // No try block here, so a CredentialsMissingException from the wrap is thrown to the
        // caller instead of reaching callback.
        String endpointUrl = RetryPolicy.resolveUrl(apiUrl, "api/producer/signCommand");
        JSONObject wrapperJson = wrapWithAuthPayload(payloadJson);
        Log.d(TAG, "checking if user is producer by sending request to URL: " + endpointUrl);
        postJson(endpointUrl, wrapperJson, 15000, callback);
    }

    /**
     * gets the Cloud Consent RecordIds that the user has agreed to.
     */
    public void getConsents(Callback<JSONArray> callback) {
		// The body holds only "auth", with no payload. Only JSONException is caught, and the post
		// uses the HttpClient overload without a timeout.
		try {
			JSONObject authJson = buildAuth();
			JSONObject wrapperJson = new JSONObject();
			wrapperJson.put("auth", authJson);
			String endpoint = RetryPolicy.resolveUrl(this.apiUrl, "api/mobile/getConsents");
			//send request..
			httpClient.post(endpoint, wrapperJson.toString(), new ForwardingCallback<String>(callback) {
				@Override
				public void onSuccess(String response) {
					try {
						// The response must be a top-level JSON array; an object or an empty body
						// fails parsing and goes to onError.
						JSONArray responseJson = new JSONArray(response);
						callback.onSuccess(responseJson);
					} catch (JSONException e) {
						callback.onError(e);
					}
				}
			});
		} catch (JSONException e) {
			callback.onError(e);
		}
    }

	/**
	 * Same request shape as syncData, but without a try block, so credential errors are thrown to
	 * the caller.
	 */
	void getSignedCredentials(JSONObject reqJson, final Callback<JSONObject> callback) {
		String endpointUrl = RetryPolicy.resolveUrl(apiUrl, "api/mobile/getSignedCredentials");
        JSONObject wrapperJson = wrapWithAuthPayload(reqJson);
		Log.d(TAG, "posting to URL: " + endpointUrl);
		postJson(endpointUrl, wrapperJson, 3000, callback);
	}

	void syncData(JSONObject json, final Callback<JSONObject> callback) {
		// Any failure while building the request, including missing credentials, is sent to
		// callback.onError instead of being thrown.
		try {
			checkCredentials();
			String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/mobile/syncData");
            JSONObject wrapperJson = wrapWithAuthPayload(json);
			Log.d(TAG, "posting to URL: " + endpoint);
			postJson(endpoint, wrapperJson, 3000, callback);
		} catch (Throwable e) {
			callback.onError(e);
		}
	}

	/**
	 * Posts "api/sensors/register" on the api base and routes build failures to onError;
	 * registerProductionSensor posts the same path on the production database base.
	 */
	void registerSensor(JSONObject json, final Callback<JSONObject> callback) {
		try {
			checkCredentials();
			String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/sensors/register");
            JSONObject wrapperJson = wrapWithAuthPayload(json);
			Log.d(TAG, "posting to URL: " + endpoint);
			postJson(endpoint, wrapperJson, 3000, callback);
		} catch (Throwable e) {
			callback.onError(e);
		}
	}

	public void setCredentials(Credentials credentials) {
		// Takes effect for the next request built; bodies already serialized keep the auth they
		// were built with.
		this.credentials = credentials;
	}

	public void downloadUpdateLte(JSONObject json, final Callback<JSONObject> callback) {
		// The lte and non-lte update calls differ only in the "mach-basic-lte" versus "mach-basic"
		// path segment.
		String endpoint = RetryPolicy.resolveUrl(updateUrl, "mach-basic-lte/downloadUpdate");
		try {
			JSONObject wrapperJson = wrapWithAuthMach(json);
			Log.d(TAG, "posting to URL: " + endpoint);
			postJson(endpoint, wrapperJson, 5000, callback);
		} catch (JSONException e) {
			callback.onError(e);
		}
	}

	public void downloadUpdate(JSONObject json, final Callback<JSONObject> callback) {
		String endpoint = RetryPolicy.resolveUrl(updateUrl, "mach-basic/downloadUpdate");
		try {
			JSONObject wrapperJson = wrapWithAuthMach(json);
			Log.d(TAG, "posting to URL: " + endpoint);
			postJson(endpoint, wrapperJson, 5000, callback);
		} catch (JSONException e) {
			callback.onError(e);
		}
	}

	public void updatesAvailableLte(JSONObject json, final Callback<JSONObject> callback) {
		String endpoint = RetryPolicy.resolveUrl(updateUrl, "mach-basic-lte/updatesAvailable");
		try {
			JSONObject wrapperJson = wrapWithAuthMach(json);
			Log.d(TAG, "posting to URL: " + endpoint);
			postJson(endpoint, wrapperJson, 5000, callback);
		} catch (JSONException e) {
			callback.onError(e);
		}
	}

	public void getDriversJson(JSONObject json, final Callback<JSONObject> callback) {
        // Adds "auth" directly to the caller's json object rather than wrapping it, so the passed
        // object is modified and its fields stay at the top level.
        String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/mach-basic-lte/get-drivers-json");
		try {
			json.put("auth", buildAuth());
			Log.d(TAG, "posting to URL: " + endpoint);
			postJson(endpoint, json, 5000, callback);
		} catch (JSONException e) {
			callback.onError(e);
		}
	}

    public void updatesAvailable(JSONObject json, final Callback<JSONObject> callback) {
        String endpoint = RetryPolicy.resolveUrl(updateUrl, "mach-basic/updatesAvailable");
        try {
            JSONObject wrapperJson = wrapWithAuthMach(json);
            Log.d(TAG, "posting to URL: " + endpoint);
            postJson(endpoint, wrapperJson, 5000, callback);
        } catch (JSONException e) {
            callback.onError(e);
        }
    }

	void getConfig(JSONObject json, final Callback<JSONObject> callback) {
        // Uses the "mach" wrapper but posts to apiUrl, not updateUrl.
        String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/mach-basic/getConfig");
        try {
            JSONObject wrapperJson = wrapWithAuthMach(json);
            Log.d(TAG, "posting to URL: " + endpoint);
            postJson(endpoint, wrapperJson, 5000, callback);
        } catch (JSONException e) {
            callback.onError(e);
        }
    }

    public void downloadUpdatePart(JSONObject json, final Callback<JSONObject> callback) {
        // Sends the caller's json unchanged, with no auth block.
        String endpoint = RetryPolicy.resolveUrl(updateUrl, "downloadUpdatePart");
        Log.d(TAG, "posting to URL: " + endpoint);
        postJson(endpoint, json, 5000, callback);
    }

    public void updateInit(JSONObject json, final Callback<JSONObject> callback) {
        // Also unauthenticated, with a timeout of 3000 instead of the 5000 used by
        // downloadUpdatePart.
        String endpoint = RetryPolicy.resolveUrl(updateUrl, "updateInit");
        Log.d(TAG, "posting to URL: " + endpoint);
        postJson(endpoint, json, 3000, callback);
    }

    public void getReleaseType(JSONObject json, final Callback<JSONObject> callback) {
        // getReleaseType and setReleaseType build the same request shape and differ only in the
        // path.
        String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/mach-basic/getReleaseType");
        try {
            JSONObject wrapperJson = wrapWithAuthMach(json);
            Log.d(TAG, "posting to URL: " + endpoint);
            postJson(endpoint, wrapperJson, 5000, callback);
        } catch (JSONException e) {
            callback.onError(e);
        }
    }

    public void setReleaseType(JSONObject json, final Callback<JSONObject> callback) {
        String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/mach-basic/setReleaseType");
        try {
            JSONObject wrapperJson = wrapWithAuthMach(json);
            Log.d(TAG, "posting to URL: " + endpoint);
            postJson(endpoint, wrapperJson, 5000, callback);
        } catch (JSONException e) {
            callback.onError(e);
        }
     }

    public void fetchUpdateVersions(JSONObject json, final Callback<JSONArray> callback) {
        // Unauthenticated: the caller's json is posted as is to the bare "updatesAvailable" path,
        // and the response must be a JSON array.
        String endpoint = RetryPolicy.resolveUrl(updateUrl, "updatesAvailable");
        Log.d(TAG, "posting to URL: " + endpoint);
        httpClient.post(endpoint, json.toString(), 3000, new Callback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray resultJson = new JSONArray(response);
                    callback.onSuccess(resultJson);
                } catch (Throwable e) {
                    // Parse failures go through this anonymous onError, so they are logged before
                    // being forwarded, just like transport errors.
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "Failed to fetch update versions!", e);
                callback.onError(e);
            }
        });
    }

    public void storeMachConfig(JSONObject reqJson, final Callback<JSONObject> callback) {
        // No try block, so missing credentials are thrown to the caller before any request is
        // posted.
        String endpointUrl = RetryPolicy.resolveUrl(apiUrl, "api/producer/storeMachConfig");
        JSONObject wrapperJson = wrapWithAuthPayload(reqJson);
        Log.d(TAG, "storing MACH update by posting request to URL: " + endpointUrl);
        postJson(endpointUrl, wrapperJson, 15000, callback);
    }

    /* - - - - - - - - - -
    MACH-BASIC webserver methods
     */
    void storeMachBasicConfig(JSONObject reqJson, final Callback<JSONObject> callback) {
        // Same auth/payload shape as storeMachConfig, on the mach-basic path with a shorter
        // timeout of 5000.
        String endpointUrl = RetryPolicy.resolveUrl(apiUrl, "api/mach-basic/storeConfig");
        JSONObject wrapperJson = wrapWithAuthPayload(reqJson);
        Log.d(TAG, "storing MACH-BASIC config by sending request to URL: " + endpointUrl);
        postJson(endpointUrl, wrapperJson, 5000, callback);
    }

	/* - - - - - - - - -
	MACH production database methods
	 */
    public void queryMachDb(JSONObject payloadJson, final Callback<String> callback) {
        // The response is handed over as a raw string through postForString, with no JSON parsing.
        String endpointUrl = RetryPolicy.resolveUrl(machDbUrl, "api/machdb/query");
        JSONObject wrapperJson = wrapWithAuthPayload(payloadJson);
        Log.d(TAG, "fetching MACH production database entry by posting request to URL: " + endpointUrl);
        postForString(endpointUrl, wrapperJson, callback);

    }

    /**
     * gets the QR code content for a MACH node from the production database.
     * @param payloadJson the contents of the request payload
     * @param callback called with the response string
     */
    public void getQrContent(JSONObject payloadJson, Callback<String> callback) {
        // Like queryMachDb, the body is passed to the callback as an unparsed string.
        String endpointUrl = RetryPolicy.resolveUrl(machDbUrl, "api/machdb/getQrContent");
        JSONObject wrapperJson = wrapWithAuthPayload(payloadJson);
        Log.d(TAG, "fetching MACH production database QR code content by posting request to URL: " + endpointUrl);
        postForString(endpointUrl, wrapperJson, callback);
    }

    public void registerProductionSensor(JSONObject payloadJson, final Callback<JSONObject> callback) {
        // Same path as registerSensor, but on the production database base, with timeout 15000,
        // and without a try block.
        String endpointUrl = RetryPolicy.resolveUrl(machDbUrl, "api/sensors/register");
        JSONObject wrapperJson = wrapWithAuthPayload(payloadJson);
        Log.d(TAG, "inserting new sensor in production database: " + endpointUrl);
        postJson(endpointUrl, wrapperJson, 15000, callback);
    }

	/* - - - - - - - -
	Log aggregator methods
	 */

	/**
	 * @return true if this client is configured to communicate with a non-default deployment of the cloud service.
	 */
	boolean isCustomServer() {
		// A plain prefix test: any apiUrl that does not start with exactly this string, for
		// example one with another scheme or host, counts as custom.
		return !(apiUrl.startsWith("https://cloud-backend.example"));
	}

    /**
     * sends a log event to the cloud
     * @param json    the payload to be logged
     * @param callback   called on success or error.
     */
    public void logValue(JSONObject json, final Callback<JSONObject> callback) {
        // No separator handling is done here: a loggingUrl ending in "/" would produce a doubled
        // slash before "logValue".
        String endpointUrl = loggingUrl + "/logValue";

        // The boxed Long is unboxed when it is passed to postJson's long parameter.
        Long timeOutLogValue = 45000L;
        Log.d(TAG, "RemoteLog posting to URL: " + endpointUrl);
        postJson(endpointUrl, json, timeOutLogValue, callback);
    }

	/* - - - - - - -
	authentication methods
      */

	/**
	 * Logs in to the MACH cloud.
	 * Returns the user account JSON if credentials are valid.
	 *
	 * @param username the account user name
	 * @param password the account password
	 * @param callback   called on success or error.
	 */
	public void authenticate(String username, String password, long timeout, final Callback<JSONObject> callback) {
		try {
			// Builds auth from the arguments rather than from the stored credentials, so it works
			// before setCredentials and leaves the stored credentials unchanged.
			String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/mobile/authenticate");
			JSONObject authJson = new JSONObject();
			authJson.put("username", username);
			authJson.put("password", password);
			JSONObject wrapperJson = new JSONObject();
			wrapperJson.put("auth", authJson);
			//send request..
			httpClient.post(endpoint, wrapperJson.toString(), timeout, new Callback<String>() {
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject resultJson = new JSONObject(response);
						// getBoolean throws if "authenticated" is missing or is not a boolean, and
						// that also ends in onError.
						if (!resultJson.getBoolean("authenticated")) {
							AuthenticationFailedException.FailureReason reason;
							if (resultJson.has("type")) {
								String type = resultJson.getString("type");
								// The server's "type" code is mapped by FailureReason.fromCode; a
								// response without "type" yields UNKNOWN.
								reason = AuthenticationFailedException.FailureReason.fromCode(type);
							} else {
								reason = AuthenticationFailedException.FailureReason.UNKNOWN;
							}
							// Thrown inside the try, so the catch below routes it through onError
							// to the caller's callback.
							throw new AuthenticationFailedException(reason);
						} else {
							// Only the nested "user" object is passed on; if "user" is missing,
							// the error path is taken instead.
							JSONObject accountJson = resultJson.getJSONObject("user");
							callback.onSuccess(accountJson);
						}
					} catch (Throwable e) {
						onError(e);
					}
				}

				@Override
				public void onError(Throwable e) {
					callback.onError(e);
				}
			});
		} catch (Throwable e) {
			callback.onError(e);
		}
	}

	/**
	 * posts a PhoneIdToken to the cloud for the current credentials
	 */
	public void postPhoneIdToken(String phoneIdToken, final Callback<JSONObject> callback){
		// Any exception from building the request, including missing credentials, goes to
		// callback.onError through the outer catch.
		try {
			JSONObject json = new JSONObject();
			json.put("phoneIdToken", phoneIdToken);

			//have wrappedJson formatted with 'auth' and ' payload' field
			JSONObject wrappedJson = wrapWithAuthPayload(json);
			// the wrapped JSON holds the credentials, so it is not logged
			Log.d(TAG, "wrappedJson for postPhoneIdToken created");

			String endpoint = RetryPolicy.resolveUrl(apiUrl, "/api/cloud-msg/postPhoneIdToken");
			// Uses the long timeout of 45000, the same as logValue and the MachMessages calls.
			postJson(endpoint, wrappedJson, 45000, callback);
		} catch (Throwable e) {
			callback.onError(e);
		}
	}


	/**
	 * Requests an auth token for the specified email address.
     */

	public void prepareAuthToken(String email, final Callback<String> callback){
		try {
			// No auth is attached: the token request carries only the email and sender options
			// holding the current UI language code.
			String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/login/prepareAuthToken");
			JSONObject senderOpts = new JSONObject();
			senderOpts.put("lang", UiMessages.getLanguageCode());
			JSONObject json = new JSONObject();
			json.put("email", email);
			json.put("senderOpts", senderOpts);
			// The caller's String callback is passed straight to HttpClient, so it receives the
			// raw body.
			httpClient.post(endpoint, json.toString(), 45000, callback);
		} catch (Throwable e) {
			callback.onError(e);
		}
	}

    /**
     * Success is signalled by an empty body. For example, "" yields onSuccess(true), while a body
     * such as an error text becomes the message of an Exception passed to onError.
     */
    public void overrideConsents(ArrayList<String> cloudConsentIds, final Callback<Boolean> callback) {
		try {
			JSONObject authJson = buildAuth();
			JSONObject wrapperJson = new JSONObject();
			wrapperJson.put("auth", authJson);

			JSONObject payloadJson = new JSONObject();
			JSONArray consentIds = new JSONArray();
			// Copies the ids in list order; an empty list sends an empty "consentIds" array.
			for (String id: cloudConsentIds) consentIds.put(id);
			payloadJson.put("consentIds", consentIds);
			wrapperJson.put("payload", payloadJson);

			String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/mobile/overrideConsents");
			httpClient.post(endpoint, wrapperJson.toString(), new ForwardingCallback<String>(callback){
				@Override
				public void onSuccess(String originalResponse) {
					// A null body does not equal "", so it also ends in onError.
					if("".equals(originalResponse))
						callback.onSuccess(true);
					else{
						callback.onError(new Exception(originalResponse));
					}
				}
			});
		} catch (JSONException e) {
			callback.onError(e);
		}
    }

	/**
	 * Registers a new account for the given user; the username is also used as email.
	 * @param callback is called on successful registration or when the registration failed.
	 */
	public void registerAccount(String username, String firstName, String lastName, String password, boolean consentMinLimit, String preferredLang, List<String> cloudConsentIds, final MainThreadCallback<Boolean> callback){
		try {
			// Unauthenticated: the body is {"user": {...}, "consentIds": [...]}, with the username
			// sent both as "username" and as "email", and "isAdult" taken from consentMinLimit.
			JSONObject wrappedJson = new JSONObject();

			JSONObject userFieldsJson = new JSONObject()
					.put("username", username)
					.put("email", username)
					.put("firstName", firstName)
					.put("lastName", lastName)
					.put("password", password)
					.put("preferredLang", preferredLang)
					.put("isAdult", consentMinLimit);

			JSONArray consentIds = new JSONArray();
			for (String id: cloudConsentIds) consentIds.put(id);

			wrappedJson.put("user", userFieldsJson).put("consentIds", consentIds);

			String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/login/register");
			httpClient.post(endpoint, wrappedJson.toString(), new Callback<String>(){
				@Override
				public void onSuccess(String originalResponse) {
					if("".equals(originalResponse))
						callback.onSuccess(true);
					else{
						// The non-empty body is dropped; only a RegistrationFailedException
						// without details reaches the callback.
						callback.onError(new RegistrationFailedException());
					}
				}
				@Override
				public void onError(Throwable reason){
					callback.onError(reason);
				}
			});
		} catch (Throwable e) {
			// Catches Throwable, so a failure while building, such as a null consent list in the
			// loop, also reaches onError.
			callback.onError(e);
		}
	}

	public void deleteAccount(final String username, String password, long timeout, final Callback<Boolean> callback) {
		try {
			// The username and password go at the top level rather than under "auth". Any
			// successful response counts as a deletion, and the body is ignored.
			String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/login/deleteAccount");
			JSONObject json = new JSONObject();
			json.put("username", username);
			json.put("password", password);
			httpClient.post(endpoint, json.toString(), timeout, new Callback<String>() {
				@Override
				public void onSuccess(String response) {
					Log.d(TAG, "Successfully deleted account for user " + username);
					callback.onSuccess(true);
				}

				@Override
				public void onError(Throwable reason) {
					callback.onError(reason);
				}
			});
		} catch (Throwable e) {
			callback.onError(e);
		}
	}

	public void registerDevice(JSONObject payloadJson, final Callback<JSONObject> callback){
		try {
			// Builds the same auth/payload shape as wrapWithAuthPayload by hand, after an explicit
			// credential check whose exception is caught below and sent to onError.
			checkCredentials();
			JSONObject wrappedJson = new JSONObject();
			JSONObject authJson = buildAuth();
			wrappedJson.put("auth", authJson);
			wrappedJson.put("payload", payloadJson);
			String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/accessControl/registerDevice");
			httpClient.post(endpoint, wrappedJson.toString(), 5000, new ForwardingCallback<String>(callback){
				@Override
				public void onSuccess(String originalResponse) {
					try {
						JSONObject j = new JSONObject(originalResponse);
						callback.onSuccess(j);
					} catch (Throwable e) {
						// Calls this subclass's onError, which is inherited from
						// ForwardingCallback, rather than calling callback.onError directly.
						onError(e);
					}
				}
			});
		} catch (Throwable e) {
			callback.onError(e);
		}
	}

	/**
	 * confirms the given MachMessages
	 * @param reqJson the request payload
	 */
	public void confirmMachMessages(JSONObject reqJson, final Callback<JSONObject> callback) {
		String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/mobile/confirmMachMessages");
		Log.d(TAG, "posting to URL: " + endpoint);
		// The wrap runs while the arguments are evaluated, so missing credentials throw to the
		// caller before any request is posted.
		postJson(endpoint, wrapWithAuthPayload(reqJson), 45000, callback);
	}

	/**
	 * gets MachMessages from the cloud
	 * @param reqJson the request payload
	 * @param callback see postJson
	 */
	public void getMachMessages(JSONObject reqJson, final Callback<JSONObject> callback) {
		String endpoint = RetryPolicy.resolveUrl(apiUrl, "api/mobile/getMachMessages");
		Log.d(TAG, "posting to URL: " + endpoint);
		// Same flow and timeout as confirmMachMessages; only the endpoint path differs.
		postJson(endpoint, wrapWithAuthPayload(reqJson), 45000, callback);
	}

}
