/*
 * Wraps the application's REST back end and its token server as static, blocking calls built on
 * Apache HttpClient and Gson. A caller first gets an access token from fetchAuthToken and passes
 * it to the other methods, which send it as a Bearer header; nothing is cached between calls, and
 * each request uses a new DefaultHttpClient. Reads are GETs whose optional query parameters (updMS
 * for incremental sync, orgId, projId, resolved) are built with URLEncodedUtils, and whose JSON
 * replies are unwrapped from small private holder classes. Writes send Gson-serialized model
 * objects by POST, which expects 201, or by PUT, which expects 200; deletions put the id in the
 * path, and attachments stream files from a per-job folder. Failures are reported differently per
 * method: some throw RESTException for both HTTP and I/O errors, while others throw a plain
 * Exception on an error status but return null or false after an IOException.
 */
package de.braranex.avril.rest;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import de.braranex.androidsurvey.Util;
import de.braranex.avril.AvrilApplication;
import de.braranex.avril.model.Job;
import de.braranex.avril.model.Organization;
import de.braranex.avril.model.Project;
import de.braranex.avril.model.Questionnaire;
import de.braranex.avril.model.Status;
import de.braranex.avril.model.Urgency;
import de.braranex.avril.model.User;
import de.braranex.avril.util.log.AvrilLog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Helper class that implements REST communication
 * <p/>
 * performs HTTP POST, GET, PUT and DELETE requests to the AVRIL REST service
 */
public class AvrilRESTHelper {

    /**
     * Log tag for the Log.d calls in this class; it is public, so code outside the class can use
     * it too.
     */
    public static final String TAG = "Avril";
    /**
     * Appended after getAvrilServerPrefix() in every service URL here, so the job list is fetched
     * from prefix + "/AvrilDock/rest/jobservice"; the token URL in fetchAuthToken uses a different
     * prefix and does not include this path.
     */
    private static final String REST_API_PATH = "/AvrilDock/rest";


    /**
     * Exchanges a user name and password for an access token that the other methods take as their
     * authtoken argument. It returns the token on HTTP 200, throws on any other status, and
     * returns null when the request fails with an IOException, so a null result means the server
     * could not be reached rather than a rejected login.
     */
    public static String fetchAuthToken(String username, String password) throws Exception {
        Log.d(TAG, "fetchAuthToken");
        // The token endpoint is built from its own server prefix, separate from the Avril server
        // prefix that every later call uses.
        String url = AvrilApplication.getKeycloakServerPrefix() +
                "/auth/realms/avril-realm/tokens/grants/access";
        HttpPost httppost = new HttpPost(url);
        // The client id, user name and password are sent as form fields in the body, not in the
        // query string, so they don't show up in the URL.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("client_id", AvrilApplication.clientId));
        nvps.add(new BasicNameValuePair("username", username));
        nvps.add(new BasicNameValuePair("password", password));
        // UrlEncodedFormEntity sets the form content type and percent-encodes each value as UTF-8,
        // so a password such as "a&b" is sent as "a%26b" and cannot break into a second field.
        httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

        DefaultHttpClient client = new DefaultHttpClient();
        HttpResponse response;
        String responseString;
        String authtoken = null;
        try {
            response = client.execute(httppost);
            // The body is read before the status is checked because both branches need it: the
            // error branch parses it as an error object and the success branch parses it as the
            // token reply.
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                // On a non-200 reply, the server's error and error_description fields go into the
                // exception text. If the body is not JSON at all, Gson throws JsonSyntaxException
                // here instead; that exception is unchecked, and the IOException handler below
                // does not catch it.
                throw new Exception("Error creating user[" + err.error + "] - " + err.error_description);
            } else {
                PositiveResponseToFetchTokenCall resp;
                Gson gson = new Gson();
                resp = gson.fromJson(responseString, PositiveResponseToFetchTokenCall.class);
                // Only access_token is taken from the parsed reply; the expiry, refresh token and
                // other fields are filled in by Gson but are not read in this method.
                authtoken = resp.access_token;
            }
        } catch (IOException e) {
            // The IOException is printed and then swallowed, so authtoken keeps its initial null
            // and the method returns null instead of throwing.
            e.printStackTrace();
        }
        // Logs whether a token arrived without logging the token itself.
        Log.d(TAG, "fetchAuthToken() token " + (authtoken != null ? "received" : "missing"));
        return authtoken;
    }

    /**
     * Lists organizations with no orgId filter. An error status throws a plain Exception, while an
     * IOException is swallowed and gives a null result, so callers must handle both.
     */
    public static ArrayList<Organization> listOrganizations(String authtoken, long updateTimestamp)
            throws Exception {
        Log.d(TAG, "listOrganizations");
        HttpResponse response;
        String responseString;
        ArrayList<Organization> organizations = null;

        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/organizationservice";

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        // A positive timestamp asks the server only for records changed since that time: 1500 adds
        // updMS=1500. A value of 0 or less sends no filter and fetches the full list.
        if (updateTimestamp > 0) {
            nvps.add(new BasicNameValuePair("updMS", "" + updateTimestamp));
        }

        // When the list is empty, format returns an empty string, so the request URL ends in a
        // bare "?", for example ".../organizationservice?".
        String queryString = URLEncodedUtils.format(nvps, "UTF-8");

        HttpGet httpget = new HttpGet(url + "?" + queryString);
        // The token is concatenated as is, so a null token is sent as the literal header value
        // "Bearer null".
        httpget.setHeader("Authorization", "Bearer " + authtoken);
        DefaultHttpClient client = new DefaultHttpClient();

        try {
            response = client.execute(httpget);

            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                // The server's error fields are put into the message of a checked Exception, which
                // the caller sees instead of a list.
                throw new Exception("Error fetching organizations [" + err.error + "] - " + err.error_description);
            } else {
                ResponseToGetOrganizationsCall resp;
                Gson gson = new Gson();
                resp = gson.fromJson(responseString, ResponseToGetOrganizationsCall.class);
                // If a 200 reply has no "organizations" key, Gson leaves that field null and the
                // method returns null.
                organizations = resp.organizations;
            }

        } catch (IOException e) {
            // Swallowing the IOException here leaves organizations null, so a network failure
            // cannot be told apart from a reply that has no list.
            e.printStackTrace();
        }

        return organizations;
    }

    /**
     * Lists the projects of one organization. Unlike listOrganizations, both an error status and
     * an I/O failure end in a RESTException, so a returned value always comes from a 200 reply.
     */
    public static ArrayList<Project> listProjects(String authtoken, String organizationId, long updateTimestamp)
            throws RESTException {
        Log.d(TAG, "listProjects");
        HttpResponse response;
        String responseString;
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/projectservice";

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // orgId is sent on every call, even when updateTimestamp adds no updMS filter; for orgId
        // "7" and timestamp 0, the query is just "orgId=7".
        nvps.add(new BasicNameValuePair("orgId", organizationId));
        if (updateTimestamp > 0) {
            nvps.add(new BasicNameValuePair("updMS", "" + updateTimestamp));
        }

        String queryString = URLEncodedUtils.format(nvps, "UTF-8");

        HttpGet httpget = new HttpGet(url + "?" + queryString);
        httpget.setHeader("Authorization", "Bearer " + authtoken);

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(httpget);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                throw new RESTException("Error fetching projects [" + err.error + "] - " + err.error_description);
            } else {
                ResponseToGetProjectsCall resp;
                Gson gson = new Gson();
                resp = gson.fromJson(responseString, ResponseToGetProjectsCall.class);
                // The list is returned straight from the parsed holder; it is null when the JSON
                // has no "projects" key.
                return resp.projects;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only the message text of the I/O failure is kept in the RESTException; the original
            // exception is not attached as its cause.
            throw new RESTException(e.getMessage());
        }
    }


    /**
     * Lists the questionnaires of one organization with the same orgId and updMS rules as
     * listProjects, and reports every failure as a RESTException.
     */
    public static ArrayList<Questionnaire> listQuestionnaires(String authtoken, String orgId, long updateTimestamp)
            throws RESTException {
        Log.d(TAG, "listQuestionnaires");
        HttpResponse response;
        String responseString;
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/questionnaireservice";

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("orgId", orgId));
        if (updateTimestamp > 0) {
            nvps.add(new BasicNameValuePair("updMS", "" + updateTimestamp));
        }

        String queryString = URLEncodedUtils.format(nvps, "UTF-8");

        HttpGet httpget = new HttpGet(url + "?" + queryString);
        httpget.setHeader("Authorization", "Bearer " + authtoken);

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(httpget);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                // The message text matches the one in listProjects, so the caller learns from the
                // call site, not from the text, which list failed.
                throw new RESTException("Error fetching projects [" + err.error + "] - " + err.error_description);
            } else {
                ResponseToGetQuestionnairesCall resp;
                Gson gson = new Gson();
                resp = gson.fromJson(responseString, ResponseToGetQuestionnairesCall.class);
                // Returns the "questionnaires" array of the reply, or null when the reply has no
                // such key.
                return resp.questionnaires;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RESTException(e.getMessage());
        }
    }


    /**
     * Lists the urgencies of one organization. It follows the listOrganizations pattern: a plain
     * Exception on an error status and a null result after an IOException.
     */
    public static ArrayList<Urgency> listUrgencies(String authtoken, String organizationId, long updateTimestamp)
            throws Exception {
        Log.d(TAG, "listUrgencies");
        HttpResponse response;
        String responseString;
        ArrayList<Urgency> urgencies = null;

        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/urgencyservice";

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("orgId", organizationId));

        if (updateTimestamp > 0) {
            nvps.add(new BasicNameValuePair("updMS", "" + updateTimestamp));
        }

        String queryString = URLEncodedUtils.format(nvps, "UTF-8");

        HttpGet httpget = new HttpGet(url + "?" + queryString);
        httpget.setHeader("Authorization", "Bearer " + authtoken);
        DefaultHttpClient client = new DefaultHttpClient();

        try {
            response = client.execute(httpget);

            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                // The server's error fields are wrapped in a checked Exception that names
                // urgencies.
                throw new Exception("Error fetching urgencies [" + err.error + "] - " + err.error_description);
            } else {
                ResponseToGetUrgenciesCall resp;
                Gson gson = new Gson();
                resp = gson.fromJson(responseString, ResponseToGetUrgenciesCall.class);
                // urgencies stays null when a 200 reply has no "urgencies" key.
                urgencies = resp.urgencies;
            }

        } catch (IOException e) {
            // The IOException is swallowed, so the method returns the null that urgencies was
            // given at the start.
            e.printStackTrace();
        }

        return urgencies;
    }

    /**
     * Lists statuses from the "/stateservice" path. It has the same failure pattern as
     * listUrgencies: it throws on an error status and returns null after an IOException.
     */
    public static ArrayList<Status> listStatuses(String authtoken, String organizationId, long updateTimestamp)
            throws Exception {
        Log.d(TAG, "listStatuses");
        HttpResponse response;
        String responseString;
        ArrayList<Status> statuses = null;

        // The resource path says "state", not "status", and the reply key does too; see the holder
        // class that maps it.
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/stateservice";

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("orgId", organizationId));

        if (updateTimestamp > 0) {
            nvps.add(new BasicNameValuePair("updMS", "" + updateTimestamp));
        }

        String queryString = URLEncodedUtils.format(nvps, "UTF-8");

        HttpGet httpget = new HttpGet(url + "?" + queryString);
        httpget.setHeader("Authorization", "Bearer " + authtoken);
        DefaultHttpClient client = new DefaultHttpClient();

        try {
            response = client.execute(httpget);

            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                throw new Exception("Error fetching statuses [" + err.error + "] - " + err.error_description);
            } else {
                ResponseToGetStatusesCall resp;
                Gson gson = new Gson();
                resp = gson.fromJson(responseString, ResponseToGetStatusesCall.class);
                // The holder's statuses field is filled from the JSON key "states" through its
                // SerializedName annotation, so renaming the Java field would not change what gets
                // parsed.
                statuses = resp.statuses;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return statuses;
    }


    /**
     * Fetches a single user. The value is appended to the path as one encoded segment, and
     * byUserName=true is always sent, so the server is asked to look up by user name.
     * touchUser=true is always sent as well.
     */
    public static User getUser(String authtoken, String usernameOrId)
            throws RESTException {
        Log.d(TAG, "getUser");
        HttpResponse response;
        String responseString;

        // usernameOrId is encoded, so characters like "/", "?" or spaces in it stay in its path segment.
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/userservice/" + Uri.encode(usernameOrId);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Boolean.TRUE.toString() gives "true", so the full query is
        // "byUserName=true&touchUser=true", whatever value was passed in.
        nvps.add(new BasicNameValuePair("byUserName", Boolean.TRUE.toString()));
        nvps.add(new BasicNameValuePair("touchUser", Boolean.TRUE.toString()));

        String queryString = URLEncodedUtils.format(nvps, "UTF-8");

        HttpGet httpget = new HttpGet(url + "?" + queryString);
        httpget.setHeader("Authorization", "Bearer " + authtoken);

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(httpget);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                // Any non-200 status, such as a user name the server does not know, ends here as a
                // RESTException with the server's error fields.
                throw new RESTException("Error fetching users [" + err.error + "] - " + err.error_description);
            } else {
                ResponseToGetUserCall resp;
                Gson gson = new Gson();
                resp = gson.fromJson(responseString, ResponseToGetUserCall.class);
                // Returns the "user" object of the reply; it is null when the reply has no such
                // key.
                return resp.user;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RESTException(e.getMessage());
        }
    }

    /**
     * Lists the users of one organization with the usual orgId and optional updMS query. It throws
     * a plain Exception on an error status and returns null after an IOException.
     */
    public static ArrayList<User> listUsers(String authtoken, String organizationId, long updateTimestamp)
            throws Exception {
        Log.d(TAG, "listUsers");
        HttpResponse response;
        String responseString;
        ArrayList<User> users = null;

        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/userservice";

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("orgId", organizationId));
        if (updateTimestamp > 0) {
            nvps.add(new BasicNameValuePair("updMS", "" + updateTimestamp));
        }
        String queryString = URLEncodedUtils.format(nvps, "UTF-8");

        HttpGet httpget = new HttpGet(url + "?" + queryString);
        httpget.setHeader("Authorization", "Bearer " + authtoken);

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(httpget);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                // The server's error fields are put into the message of a checked Exception.
                throw new Exception("Error fetching users [" + err.error + "] - " + err.error_description);
            } else {
                ResponseToGetUsersCall resp;
                Gson gson = new Gson();
                resp = gson.fromJson(responseString, ResponseToGetUsersCall.class);
                users = resp.users;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // users is null when the request failed with an IOException or the 200 reply had no
        // "users" key.
        return users;
    }

    /**
     * Fetches one job by its numeric id, optionally within a project, and logs each step through
     * AvrilLog. Every failure is reported as a RESTException.
     */
    public static Job fetchJob(String authtoken, long jobId, long projectId)
            throws RESTException {
        AvrilLog.l("BEGIN fetchJob");
        HttpResponse response;
        String responseString;
        // The id goes into the path as its decimal form, so job 42 is requested from
        // ".../jobservice/42".
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/jobservice/" + jobId;

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        // projId is added only for a positive projectId: job 42 in project 5 gives
        // ".../jobservice/42?projId=5", and project 0 gives ".../jobservice/42?".
        if (projectId > 0) {
            nvps.add(new BasicNameValuePair("projId", "" + projectId));
        }

        String queryString = URLEncodedUtils.format(nvps, "UTF-8");

        url = url + "?" + queryString;

        // The full URL, query included, is logged before the request.
        AvrilLog.l("fetchJob getting URL:" + url);

        HttpGet httpget = new HttpGet(url);
        httpget.setHeader("Authorization", "Bearer " + authtoken);

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(httpget);

            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            int status = response.getStatusLine().getStatusCode();
            // The status and the whole response body are logged for every reply, so a successful
            // call writes the full job JSON to the log.
            AvrilLog.l("fetchJob status is :" + status + " responseString: " + responseString);

            if (status != HttpStatus.SC_OK) {
                AvrilAPIError err;
                // A 401 gets a fixed message without parsing the body, so the caller gets a
                // readable credentials error even when the 401 body is not the usual JSON error
                // object.
                if (status == HttpStatus.SC_UNAUTHORIZED) {
                    err = new AvrilAPIError();
                    err.error = "Unauthorized";
                    err.error_description = "Please check account credentials";
                } else {
                    err = new Gson().fromJson(responseString, AvrilAPIError.class);
                }
                // Every non-200 status, including the 401 case above, ends here with the error and
                // its description.
                throw new RESTException("Error fetching jobs [" + err.error + "] - " + err.error_description);
            } else {
                ResponseToGetJobCall resp;
                Gson gson = new Gson();
                resp = gson.fromJson(responseString, ResponseToGetJobCall.class);

                AvrilLog.l("END fetchJob");
                // Returns the "job" object of the parsed reply; it is null when the reply has no
                // such key.
                return resp.job;
            }

        } catch (IOException e) {
           /* task was cancelled is indicated by an InterruptedIOException,
                    desired internet exception is indicated by an UnknownHostException
                    and HttpHostConnectException for bad host (i.e. don't exist) */
            AvrilLog.l("fetchJob catched IOException:" + e);
            e.printStackTrace();
            // Only the message text is carried into the RESTException, so the exception's type
            // (interrupted, unknown host and so on) is lost to the caller.
            throw new RESTException(e.getMessage());
        }
    }

    /**
     * Shortcut that lists jobs without a resolved filter by passing -1, the value the
     * three-argument overload treats as "not set".
     */
    public static ArrayList<Job> listJobs(String authtoken, long updateTimestamp)
            throws RESTException {
        return listJobs(authtoken, updateTimestamp, -1);
    }

    /**
     * Lists jobs across projects, optionally only those changed since updateTimestamp and
     * optionally filtered by resolved. Every failure is reported as a RESTException.
     */
    public static ArrayList<Job> listJobs(String authtoken, long updateTimestamp, int resolved)
            throws RESTException {
        AvrilLog.l("BEGIN listJobs");
        HttpResponse response;
        String responseString;
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/jobservice";

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (updateTimestamp > 0) {
            nvps.add(new BasicNameValuePair("updMS", "" + updateTimestamp));
        }
        // -1 means no filter; any other value is sent as it is, so timestamp 1500 with resolved 0
        // gives the query "updMS=1500&resolved=0".
        if (resolved != -1) {
            nvps.add(new BasicNameValuePair("resolved", "" + resolved));
        }

        String queryString = URLEncodedUtils.format(nvps, "UTF-8");

        url = url + "?" + queryString;

        AvrilLog.l("listJobs getting URL:" + url);

        HttpGet httpget = new HttpGet(url);
        httpget.setHeader("Authorization", "Bearer " + authtoken);

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(httpget);

            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            int status = response.getStatusLine().getStatusCode();
            // The status and the whole body are logged, so a successful call writes the full job
            // list to the log.
            AvrilLog.l("listJobs status is :" + status + " responseString: " + responseString);

            if (status != HttpStatus.SC_OK) {
                AvrilAPIError err;
                // A 401 gets a fixed credentials message instead of a parse of its body; every
                // other error status is parsed as the server's JSON error object.
                if (status == HttpStatus.SC_UNAUTHORIZED) {
                    err = new AvrilAPIError();
                    err.error = "Unauthorized";
                    err.error_description = "Please check account credentials";
                } else {
                    err = new Gson().fromJson(responseString, AvrilAPIError.class);
                }
                throw new RESTException("Error fetching jobs [" + err.error + "] - " + err.error_description);
            } else {
                ResponseToGetJobsCall resp;
                Gson gson = new Gson();
                resp = gson.fromJson(responseString, ResponseToGetJobsCall.class);

                AvrilLog.l("END listJobs");
                // Returns the "jobs" array, or null when a 200 reply has no such key.
                return resp.jobs;
            }
        } catch (IOException e) {
           /* task was cancelled is indicated by an InterruptedIOException,
                    desired internet exception is indicated by an UnknownHostException
                    and HttpHostConnectException for bad host (i.e. don't exist) */
            AvrilLog.l("listJobs catched IOException:" + e);
            e.printStackTrace();
            throw new RESTException(e.getMessage());
        }
    }

    /**
     * Lists the jobs of one project, identified by a string id, with the same 401 handling and
     * RESTException reporting as the other listJobs overloads.
     */
    public static ArrayList<Job> listJobs(String authtoken, String projectId, long updateTimestamp)
            throws RESTException {
        AvrilLog.l("BEGIN listJobs");
        HttpResponse response;
        String responseString;
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/jobservice";

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Unlike fetchJob, projId is added without any check, so the query carries it on every
        // call.
        nvps.add(new BasicNameValuePair("projId", projectId));

        if (updateTimestamp > 0) {
            nvps.add(new BasicNameValuePair("updMS", "" + updateTimestamp));
        }

        String queryString = URLEncodedUtils.format(nvps, "UTF-8");

        url = url + "?" + queryString;

        // The logged URL includes the project id and the optional updMS value.
        AvrilLog.l("listJobs getting URL:" + url);

        HttpGet httpget = new HttpGet(url);
        httpget.setHeader("Authorization", "Bearer " + authtoken);

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(httpget);

            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            int status = response.getStatusLine().getStatusCode();
            AvrilLog.l("listJobs status is :" + status + " responseString: " + responseString);

            if (status != HttpStatus.SC_OK) {
                AvrilAPIError err;
                if (status == HttpStatus.SC_UNAUTHORIZED) {
                    err = new AvrilAPIError();
                    err.error = "Unauthorized";
                    err.error_description = "Please check account credentials";
                } else {
                    err = new Gson().fromJson(responseString, AvrilAPIError.class);
                }
                throw new RESTException("Error fetching jobs [" + err.error + "] - " + err.error_description);
            } else {
                ResponseToGetJobsCall resp;
                Gson gson = new Gson();
                resp = gson.fromJson(responseString, ResponseToGetJobsCall.class);

                AvrilLog.l("END listJobs");
                // Returns the project's "jobs" array from the parsed reply, or null when the key
                // is missing.
                return resp.jobs;
            }
        } catch (IOException e) {
           /* task was cancelled is indicated by an InterruptedIOException,
                    desired internet exception is indicated by an UnknownHostException
                    and HttpHostConnectException for bad host (i.e. don't exist) */
            AvrilLog.l("listJobs catched IOException:" + e);
            e.printStackTrace();
            throw new RESTException(e.getMessage());
        }
    }


    /**
     * Posts the project as JSON and expects exactly 201. Any other status throws with the parsed
     * error. On an IOException it returns false.
     */
    public static boolean createProject(String authtoken, Project project) throws Exception {
        Log.d(TAG, "createProject");
        HttpResponse response;
        String responseString;
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/projectservice";

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("oauth_token", authtoken));

        HttpPost createPost = new HttpPost(url);
        createPost.setHeader("Authorization", "Bearer " + authtoken);

        // Gson serializes the fields of the Project object into the JSON body; what the server
        // receives depends entirely on how that model class is declared.
        String projectJsonStr = new Gson().toJson(project);
        // This StringEntity is built outside the try block, so an UnsupportedEncodingException
        // from it is thrown to the caller through "throws Exception" instead of becoming a false
        // return.
        createPost.setEntity(new StringEntity(projectJsonStr, "UTF-8"));
        createPost.setHeader("Content-type", "application/json");

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(createPost);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            // Only 201 Created counts as success; a 200 reply also takes this branch and throws.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                throw new Exception("Error creating project[" + err.error + "] - " + err.error_description);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Posts the user as JSON and expects exactly 201. It throws on any other status, and returns
     * false after an IOException.
     */
    public static boolean createUser(String authtoken, User user) throws Exception {
        Log.d(TAG, "createUser");
        HttpResponse response;
        String responseString;
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/userservice";

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("oauth_token", authtoken));

        HttpPost createPost = new HttpPost(url);
        createPost.setHeader("Authorization", "Bearer " + authtoken);

        // The user object is sent as Gson JSON in the same way createProject sends its project.
        String userJsonStr = new Gson().toJson(user);
        createPost.setEntity(new StringEntity(userJsonStr, "UTF-8"));
        createPost.setHeader("Content-type", "application/json");

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(createPost);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            // As in createProject, only 201 counts as success; any other status throws with the
            // server's error fields.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                throw new Exception("Error creating user[" + err.error + "] - " + err.error_description);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Posts each file of the job's upload folder as raw bytes to the upload service, with the job's
     * id and the file name in the query, and expects 201 for each. An IOException is rethrown as
     * RESTException, so true here means the server answered 201 for every file.
     */
    public static boolean uploadAttachment(String authtoken, Job job)
            throws RESTException {
        Log.d(TAG, "uploadAttachment, job title:" + job.getTitle());
        HttpResponse response;
        String responseString;
        // The URL ends in "/upload/", and the query for each file is appended after it, giving
        // ".../upload/?jobId=...&filename=...".
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/uploadservice/upload/";

        // File.listFiles returns null when the folder does not exist or is not a directory; that
        // case is treated as an empty folder, so no request is sent and the method returns true.
        File[] files = new File(Util.calcForUploadDirName(job.getId())).listFiles();
        // Files are sent one by one in the order listFiles gives, and that order is not guaranteed
        // to be sorted.
        for (File file : files == null ? new File[0] : files) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("jobId", "" + job.getId()));
            // The file name is sent only as a query value, URL-encoded, so "photo 1.jpg" becomes
            // "photo+1.jpg" in the URL.
            nvps.add(new BasicNameValuePair("filename", file.getName()));

            HttpPost createPost = new HttpPost(url + "?" + URLEncodedUtils.format(nvps, "UTF-8"));
            createPost.setHeader("Authorization", "Bearer " + authtoken);

            // FileEntity streams the raw file bytes as application/octet-stream; no multipart
            // wrapper and no name is sent in the body.
            createPost.setEntity(new FileEntity(file, "application/octet-stream"));

            // Each file gets its own client, so no connection is reused between uploads.
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                response = client.execute(createPost);
                responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                    //attempt to read error response
                    AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                    // The first failed file throws and ends the loop: files sent before it stay
                    // uploaded on the server, and the files after it are not sent.
                    throw new RESTException("Error uploading attachment[" + err.error + "] - " + err.error_description);
                }
            } catch (IOException ex) {
                // Unlike the list methods, the I/O failure is wrapped as the cause, so its type
                // reaches the caller.
                throw new RESTException(ex);
            }
        }
        return true;
    }

    /**
     * Creates a job by POSTing it as JSON. It reports every failure, from encoding, transport or
     * an error status, as a RESTException, and returns true only after a 201 reply.
     */
    public static boolean createJob(String authtoken, Job job)
            throws RESTException {
        Log.d(TAG, "createJob, job title:" + job.getTitle());
        HttpResponse response;
        String responseString;
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/jobservice";

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("oauth_token", authtoken));

        HttpPost createPost = new HttpPost(url);
        createPost.setHeader("Authorization", "Bearer " + authtoken);

        // Gson serializes the job's fields, and the resulting JSON is the whole request body.
        String jobJsonStr = new Gson().toJson(job);
        try {
            createPost.setEntity(new StringEntity(jobJsonStr, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Because StringEntity declares UnsupportedEncodingException, the call is wrapped here
            // so that the method can keep throws RESTException as its only checked exception.
            throw new RESTException(e);
        }
        createPost.setHeader("Content-type", "application/json");

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(createPost);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            // Only 201 Created is accepted; any other status is parsed as the server's JSON error
            // object.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                throw new RESTException("Error creating job[" + err.error + "] - " + err.error_description);
            }
        } catch (IOException ex) {
            // The IOException is attached as the cause, so its type stays visible to the caller.
            throw new RESTException(ex);
        }
        return true;
    }


    /**
     * Sends the whole project by PUT to the collection path, not to an id path; the server has to
     * take the id from the body. It expects exactly 200 and returns false after an IOException.
     */
    public static boolean updateProject(String authtoken, Project project)
            throws Exception {
        Log.d(TAG, "updateOrganization");
        HttpResponse response;
        String responseString;
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/projectservice";

        HttpPut updatePut = new HttpPut(url);
        updatePut.setHeader("Authorization", "Bearer " + authtoken);

        String projectJsonStr = new Gson().toJson(project);
        updatePut.setEntity(new StringEntity(projectJsonStr, "UTF-8"));
        updatePut.setHeader("Content-type", "application/json");

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(updatePut);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            // Only 200 counts as success for the update; any other status throws with the parsed
            // error fields.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                throw new Exception("Error updating project[" + err.error + "] - " + err.error_description);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Updates a job with a PUT of its full JSON to the collection path, so the server has to take
     * the id from the body. Every failure is reported as a RESTException, and its message includes
     * the status code.
     */
    public static boolean updateJob(String authtoken, Job job)
            throws RESTException {
        AvrilLog.l("updateJob jobId:" + job.getId());
        HttpResponse response;
        String responseString;
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/jobservice";

        HttpPut updatePut = new HttpPut(url);
        updatePut.setHeader("Authorization", "Bearer " + authtoken);

        String jobJsonStr = new Gson().toJson(job);
        try {
            updatePut.setEntity(new StringEntity(jobJsonStr, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // As in createJob, the encoding exception is wrapped so that the method can declare
            // only RESTException.
            throw new RESTException(e);
        }
        updatePut.setHeader("Content-type", "application/json");

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(updatePut);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            int status = response.getStatusLine().getStatusCode();

            if (status != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = null;
                try {
                    // The error body is parsed defensively here: a body that is not JSON, such as
                    // an HTML error page, does not escape as a JsonSyntaxException.
                    err = new Gson().fromJson(responseString, AvrilAPIError.class);
                } catch (JsonSyntaxException parseEx) {
                    //ignore;
                }
                // The status always goes into the message; for example, a 500 reply with an empty
                // body gives "Error updating job. Status=500.", because Gson returns null for
                // empty input and the raw empty body is appended.
                String errMsg = "Error updating job. Status=" + status + ".";
                if (err != null) {
                    errMsg = errMsg + "[" + err.error + "] - " + err.error_description;
                } else {
                    // When the body could not be parsed, the raw text itself is appended, so a 502
                    // with body "bad gateway" gives "Error updating job. Status=502.bad gateway".
                    errMsg = errMsg + responseString;
                }
                throw new RESTException(errMsg);
            }
        } catch (IOException ex) {
            // The IOException is wrapped as the cause of the RESTException.
            throw new RESTException(ex);
        }
        AvrilLog.l("END updateJob");
        return true;
    }

    // REST operation to create a new organization
    public static boolean createOrganization(String authtoken, Organization organization) throws Exception {
        Log.d(TAG, "createOrganization");
        HttpResponse response;
        String responseString;
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/organizationservice";

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("oauth_token", authtoken));

        HttpPost createPost = new HttpPost(url);
        createPost.setHeader("Authorization", "Bearer " + authtoken);

        String orgJsonStr = new Gson().toJson(organization);
        // Java accepts "UTF8" as an alias of UTF-8, so this body is encoded the same way as in the
        // other calls. Since the entity is built outside the try block, an encoding failure still
        // propagates instead of returning false.
        createPost.setEntity(new StringEntity(orgJsonStr, "UTF8"));
        createPost.setHeader("Content-type", "application/json");

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(createPost);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            // Only 201 counts as success; the thrown message reuses the user-creation wording even
            // though it comes from the organization path.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                throw new Exception("Error creating user[" + err.error + "] - " + err.error_description);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // REST operation to update an organization
    public static boolean updateOrganization(String authtoken, Organization organization) throws Exception {
        Log.d(TAG, "updateOrganization");
        HttpResponse response;
        String responseString;
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/organizationservice";

        // The organization goes by PUT to the collection path, so the server has to take its id
        // from the JSON body.
        HttpPut updatePut = new HttpPut(url);
        updatePut.setHeader("Authorization", "Bearer " + authtoken);

        String orgJsonStr = new Gson().toJson(organization);
        updatePut.setEntity(new StringEntity(orgJsonStr, "UTF-8"));
        updatePut.setHeader("Content-type", "application/json");

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(updatePut);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            // Only 200 counts as success; any other status throws with the server's error fields.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                throw new Exception("Error creating user[" + err.error + "] - " + err.error_description);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    // REST operation to update a user
    public static boolean updateUser(String authtoken, User user) throws Exception {
        Log.d(TAG, "updateUser");
        HttpResponse response;
        String responseString;
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/userservice";

        // PUT of the full user JSON to the collection path; the server has to identify the user
        // from the body.
        HttpPut httpPut = new HttpPut(url);
        httpPut.setHeader("Authorization", "Bearer " + authtoken);

        String userJsonStr = new Gson().toJson(user);
        httpPut.setEntity(new StringEntity(userJsonStr, "UTF-8"));
        httpPut.setHeader("Content-type", "application/json");

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(httpPut);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            // A non-200 status throws; an IOException returns false instead.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                throw new Exception("Error updating user[" + err.error + "] - " + err.error_description);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    // REST operation to delete an organization
    public static boolean deleteOrganization(String authtoken, String id) throws Exception {
        Log.d(TAG, "deleteOrganization");
        HttpResponse response;
        String responseString;
        // The id is appended to the path without encoding, unlike getUser, so an id that contains
        // "/" or "?" changes which URL is requested.
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/organizationservice/" + id;
        HttpDelete httpDelete = new HttpDelete(url);

        httpDelete.setHeader("Authorization", "Bearer " + authtoken);
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(httpDelete);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            // Only 200 counts as success, so a 204 No Content reply to the delete takes this
            // branch and throws.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                throw new Exception("Error deleting organization[" + err.error + "] - " + err.error_description);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    // REST operation to delete a project
    public static boolean deleteProject(String authtoken, String id) throws Exception {
        Log.d(TAG, "deleteProject");
        HttpResponse response;
        String responseString;
        // The id is appended raw to the project path, just as in deleteOrganization.
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/projectservice/" + id;
        HttpDelete httpDelete = new HttpDelete(url);

        httpDelete.setHeader("Authorization", "Bearer " + authtoken);
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(httpDelete);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            // Only 200 is accepted; any other status throws, and an IOException returns false.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                throw new Exception("Error deleting project[" + err.error + "] - " + err.error_description);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    // REST operation to delete a job
    public static boolean deleteJob(String authtoken, String id) throws Exception {
        Log.d(TAG, "deleteJob");
        HttpResponse response;
        String responseString;
        // The job id is placed unencoded in the path, giving ".../jobservice/42" for id "42".
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/jobservice/" + id;
        HttpDelete httpDelete = new HttpDelete(url);

        httpDelete.setHeader("Authorization", "Bearer " + authtoken);
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(httpDelete);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            // Only 200 is accepted, and the thrown message uses the project wording even though it
            // comes from the job path.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                throw new Exception("Error deleting project[" + err.error + "] - " + err.error_description);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // REST operation to delete a user
    public static boolean deleteUser(String authtoken, String id) throws Exception {
        Log.d(TAG, "deleteUser");
        HttpResponse response;
        String responseString;
        // The user id is appended to the path without the Uri.encode step that getUser applies.
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/userservice/" + id;
        HttpDelete httpDelete = new HttpDelete(url);

        httpDelete.setHeader("Authorization", "Bearer " + authtoken);
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(httpDelete);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            // Only 200 counts as success; any other status throws with the server's error fields.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                throw new Exception("Error deleting user[" + err.error + "] - " + err.error_description);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends the new password as the raw PUT body for the user who owns the token. It expects 200
     * and returns false after an IOException.
     */
    public static boolean changePassword(String authtoken, String newPassword)
            throws Exception {
        Log.d(TAG, "changePassword");
        HttpResponse response;
        String responseString;
        // The path names no user, so the server picks the account from the Bearer token.
        String url = AvrilApplication.getAvrilServerPrefix() + REST_API_PATH + "/userservice/changePassword";
        HttpPut httpPut = new HttpPut(url);
        httpPut.setHeader("Authorization", "Bearer " + authtoken);

        // This uses StringEntity's default content type (text/plain), unlike the JSON calls, which
        // set an application/json header; like them, it sends UTF-8.
        StringEntity stringEntity = new StringEntity(newPassword, "UTF-8");
        httpPut.setEntity(stringEntity);

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(httpPut);
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus != HttpStatus.SC_OK) {
                //attempt to read error response
                AvrilAPIError err = new Gson().fromJson(responseString, AvrilAPIError.class);
                String errMsg = "Error changing users password";
                // Gson returns null for an empty body, so an error reply without content yields
                // just "Error changing users password" with no bracketed details.
                if (err != null) {
                    errMsg = errMsg + "[" + err.error + "]" + " - " + err.error_description;
                }
                throw new Exception(errMsg);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Adds the pair only when the value is neither null nor empty, since TextUtils.isEmpty is true
     * for both, so that key is left out of the query instead of being sent blank.
     */
    private static void addParamIfValueNonEmpty(List<NameValuePair> nameValuePairs, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            nameValuePairs.add(new BasicNameValuePair(key, value));
        }
    }

    /**
     * Gson target for the token server's success reply; fields are matched by name, so snake_case
     * names such as access_token must match the JSON keys exactly.
     */
    private class PositiveResponseToFetchTokenCall implements Serializable {
        private String access_token;
        private int expires_in;
        /**
         * These JSON keys contain hyphens, which Java identifiers cannot have, so the annotation
         * maps them onto camelCase fields.
         */
        @SerializedName("not-before-policy")
        private int notBeforePolicy;
        private String refresh_token;
        private String token_type;
        private String id_token;

        @SerializedName("session-state")
        private String sessionState;
    }

    /**
     * Holder for the project list reply; Gson fills "projects" from the top-level key of the same
     * name, and errCode from "errCode" when present.
     */
    private class ResponseToGetProjectsCall implements Serializable {
        String errCode;
        ArrayList<Project> projects;
    }

    /**
     * Holder for the questionnaire list reply, keyed by "questionnaires".
     */
    private class ResponseToGetQuestionnairesCall implements Serializable {
        String errCode;
        ArrayList<Questionnaire> questionnaires;
    }

    /**
     * Holder for the urgency list reply, keyed by "urgencies".
     */
    private class ResponseToGetUrgenciesCall implements Serializable {
        String errCode;
        ArrayList<Urgency> urgencies;
    }

    private class ResponseToGetStatusesCall implements Serializable {
        String errCode;

        /**
         * The server's key is "states" while the field is named statuses; removing this annotation
         * would leave the list null on every parse.
         */
        @SerializedName("states")
        ArrayList<Status> statuses;
    }

    /**
     * Holder for the organization list reply, keyed by "organizations".
     */
    private class ResponseToGetOrganizationsCall implements Serializable {
        String errCode;
        ArrayList<Organization> organizations;
    }

    /**
     * Holder for the single-user reply of getUser, whose object sits under the key "user".
     */
    private class ResponseToGetUserCall implements Serializable {
        User user;
        String errCode;
    }

    /**
     * Holder for the user list reply, keyed by "users".
     */
    private class ResponseToGetUsersCall implements Serializable {
        String errCode;
        ArrayList<User> users;
    }

    /**
     * Holder for fetchJob's reply, whose job object sits under the key "job".
     */
    private class ResponseToGetJobCall implements Serializable {
        String errCode;
        Job job;
    }

    /**
     * Holder shared by both project-filtered and unfiltered listJobs calls; the array sits under
     * the key "jobs".
     */
    private class ResponseToGetJobsCall implements Serializable {
        String errCode;
        ArrayList<Job> jobs;
    }

}
