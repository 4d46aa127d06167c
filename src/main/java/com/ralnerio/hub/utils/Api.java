/*
 * Declares the app's HTTP calls as a Retrofit service interface. Retrofit builds an implementation
 * at runtime, and each method returns an unstarted Call that POSTs to its relative path under the
 * base URL given to the Retrofit instance. Every method sends its arguments as form fields or
 * multipart parts keyed a1, a2 and so on, plus op, so the server tells operations apart by path
 * and op rather than by descriptive key names. Methods returning Call<JsonObject> need a converter
 * on that Retrofit instance able to produce a Gson JsonObject, while Call<ResponseBody> gets the
 * raw body.
 */
package com.ralnerio.hub.utils;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Because every key is positional, reordering or inserting a parameter changes which value the
 * server receives under each key; the annotation strings are the contract. A Call runs once
 * through execute or enqueue, so clone it to repeat. Relative paths resolve against the base URL,
 * which Retrofit requires to end in a slash.
 */
public interface Api {

    /**
     * Form-encoded example: acceptInvitation("u7", "abc", 1) sends the body a1=u7&a2=abc&op=1. A
     * ResponseBody result must be closed by the caller after reading, or its connection is not
     * released.
     */
    @FormUrlEncoded @POST("acceptInvitation")
    Call<ResponseBody> acceptInvitation(@Field("a1") String toUid, @Field("a2") String myFirstName, @Field("op") int op);

    @FormUrlEncoded @POST("applyPromo")
    Call<JsonObject> applyPromo(@Field("a1") String code, @Field("op") int op);

    /**
     * Primitive int fields can't be null, so a1, a2 and op are always sent.
     */
    @FormUrlEncoded @POST("bannerOperations")
    Call<ResponseBody> bannerOperations(@Field("a1") int bannerId, @Field("a2") int one, @Field("op") int op);

    @FormUrlEncoded @POST("createUser")
    Call<ResponseBody> createUser(@Field("a1") String firstName, @Field("a2") String lastName, @Field("a3") String email, @Field("a4") String dp,
                                  @Field("a5") String password, @Field("a6") int flag, @Field("op") int op);

    /**
     * Retrofit skips a null String field instead of sending it empty. For example, deleteItem(5,
     * null, "g.pdf", 2) sends a1=5&a3=g.pdf&op=2, with no a2 key at all.
     */
    @FormUrlEncoded @POST("deleteItem")
    Call<ResponseBody> deleteItem(@Field("a1") int id, @Field("a2") String filename, @Field("a3") String gFilename, @Field("op") int op);

    @FormUrlEncoded @POST("getAllSubjects")
    Call<JsonObject> getAllSubjects(@Field("a1") int collegeId, @Field("op") int op);

    /**
     * The a1 parameter is named unused but is still transmitted whenever it is non-null; passing
     * null drops it, leaving only op in the body.
     */
    @FormUrlEncoded @POST("getAppVersion")
    Call<ResponseBody> getAppVersion(@Field("a1") String unused, @Field("op") int op);

    @FormUrlEncoded @POST("getCV")
    Call<JsonObject> getCV(@Field("a1") String username, @Field("op") int op);

    @FormUrlEncoded @POST("getChats")
    Call<JsonObject> getChats(@Field("op") int op);

    @FormUrlEncoded @POST("getColleges")
    Call<JsonObject> getColleges(@Field("op") int op);

    @FormUrlEncoded @POST("getCompany")
    Call<JsonObject> getCompany(@Field("a1") String cName, @Field("op") int op);

    @FormUrlEncoded @POST("getDocs")
    Call<JsonObject> getDocs(@Field("a1") int collegeId, @Field("a2") String branchSem, @Field("a3") int one, @Field("op") int op);

    @FormUrlEncoded @POST("getFaculty")
    Call<JsonObject> getFaculty(@Field("a1") int collegeId, @Field("a2") int one, @Field("op") int op);

    @FormUrlEncoded @POST("getFeed")
    Call<JsonObject> getFeed(@Field("a1") int firstPage, @Field("a2") int filterStatus, @Field("a3") int lastDeadProjectId, @Field("op") int op);

    @FormUrlEncoded @POST("getMessage")
    Call<JsonObject> getMessage(@Field("a1") String mid, @Field("op") int op);

    @FormUrlEncoded @POST("getMessages")
    Call<JsonObject> getMessages(@Field("op") int op);

    @FormUrlEncoded @POST("getMyApplications")
    Call<JsonObject> getMyApplications(@Field("a1") int offset, @Field("op") int op);

    @FormUrlEncoded @POST("getNetworkStats")
    Call<JsonObject> getNetworkStats(@Field("a1") String myUid, @Field("op") int op);

    @FormUrlEncoded @POST("getNotifications")
    Call<JsonObject> getNotifications(@Field("a1") int cid, @Field("a2") int offset, @Field("op") int op);

    @FormUrlEncoded @POST("getProfile")
    Call<JsonObject> getProfile(@Field("a1") String a1, @Field("a2") String a2, @Field("a3") String a3, @Field("op") int op);

    @FormUrlEncoded @POST("getProject")
    Call<JsonObject> getProject(@Field("a1") String a1, @Field("op") int op);

    @FormUrlEncoded @POST("getReviews")
    Call<JsonObject> getReviews(@Field("a1") String id, @Field("a2") int offset, @Field("op") int op);

    /**
     * As with getAppVersion, a null a1 is left out of the body.
     */
    @FormUrlEncoded @POST("getSubscription")
    Call<JsonObject> getSubscription(@Field("a1") String unused, @Field("op") int op);

    @FormUrlEncoded @POST("getUploads")
    Call<JsonObject> getUploads(@Field("a1") String mySqlId, @Field("op") int op);

    @FormUrlEncoded @POST("getUsers")
    Call<JsonObject> getUsers(@Field("a1") int limit, @Field("a2") int offset, @Field("a3") int list, @Field("a4") String id, @Field("op") int op);

    /**
     * Each RequestBody part carries the media type its creator gave it. The int parts a2, a5, a17
     * and op are not RequestBody, so Retrofit passes them through the instance's request-body
     * converter, and their bytes depend on that converter. The two MultipartBody.Part arguments
     * take no name in the annotation, as Retrofit requires; their form names come from how the
     * caller builds them, and the numbered keys skip a8 and a12 at those positions. A null part is
     * omitted.
     */
    @Multipart @POST("insertCommittee")
    Call<ResponseBody> insertCommittee(@Part("a1") RequestBody myId, @Part("a2") int id, @Part("a3") RequestBody oldLogoFilename,
                                       @Part("a4") RequestBody oldCoverFilename, @Part("a5") int collegeId, @Part("a6") RequestBody name,
                                       @Part("a7") RequestBody logo, @Part MultipartBody.Part logoFile, @Part("a9") RequestBody timestamp,
                                       @Part("a10") RequestBody description, @Part("a11") RequestBody cover, @Part MultipartBody.Part coverFile,
                                       @Part("a13") RequestBody contact, @Part("a14") RequestBody aboutTeam, @Part("a15") RequestBody webPageLink,
                                       @Part("a16") RequestBody otherInfo, @Part("a17") int mode, @Part("op") int op);

    /**
     * files and visibility are single Strings, so any list they hold must be encoded by the caller
     * before the call.
     */
    @FormUrlEncoded @POST("insertDoc")
    Call<ResponseBody> insertDoc(@Field("a1") int collegeId, @Field("a2") String uid, @Field("a3") String title, @Field("a4") String description,
                                 @Field("a5") String files, @Field("a6") String visibility, @Field("a7") String date, @Field("a8") int zero,
                                 @Field("op") int op);

    /**
     * The multipart rules of insertCommittee apply here; with one file part, the numbered keys
     * skip a8 where it sits.
     */
    @Multipart @POST("insertFaculty")
    Call<ResponseBody> insertFaculty(@Part("a1") RequestBody sqlId, @Part("a2") int id, @Part("a3") int zero, @Part("a4") RequestBody filename,
                                     @Part("a5") int collegeId, @Part("a6") RequestBody name, @Part("a7") RequestBody imageLink,
                                     @Part MultipartBody.Part file, @Part("a9") RequestBody timestamp, @Part("a10") RequestBody branch,
                                     @Part("a11") RequestBody designation, @Part("a12") RequestBody email, @Part("a13") RequestBody phone,
                                     @Part("a14") int mode, @Part("op") int op);

    /**
     * The file part sits where a4 would be, and it takes its name from the caller-built Part.
     */
    @Multipart @POST("insertGallery")
    Call<ResponseBody> insertGallery(@Part("a1") int collegeId, @Part("a2") RequestBody credits, @Part("a3") RequestBody link,
                                     @Part MultipartBody.Part file, @Part("a5") RequestBody timestamp, @Part("a6") int mode, @Part("op") int op);

    @FormUrlEncoded @POST("insertMessage")
    Call<ResponseBody> insertMessage(@Field("a1") String mid, @Field("a2") String toUid, @Field("a3") String encText, @Field("a4") int chatStatus,
                                     @Field("op") int op);

    @FormUrlEncoded @POST("insertMessageRequest")
    Call<ResponseBody> insertMessageRequest(@Field("a1") String mid, @Field("a2") String toUid, @Field("a3") String encText, @Field("op") int op);

    /**
     * The file part occupies the a7 position; a null file omits it.
     */
    @Multipart @POST("insertNotice")
    Call<ResponseBody> insertNotice(@Part("a1") int id, @Part("a2") int collegeId, @Part("a3") RequestBody title, @Part("a4") RequestBody sender,
                                    @Part("a5") RequestBody filename, @Part("a6") RequestBody link, @Part MultipartBody.Part file,
                                    @Part("a8") RequestBody timestamp, @Part("a9") RequestBody details, @Part("a10") int mode, @Part("op") int op);

    /**
     * The file part again occupies the a7 position. majorMinor, format and mode go through the
     * request-body converter like the other int parts.
     */
    @Multipart @POST("insertPaper")
    Call<ResponseBody> insertPaper(@Part("a1") int id, @Part("a2") RequestBody filename, @Part("a3") int collegeId, @Part("a4") RequestBody title,
                                   @Part("a5") RequestBody credits, @Part("a6") RequestBody link, @Part MultipartBody.Part file,
                                   @Part("a8") RequestBody timestamp, @Part("a9") int majorMinor, @Part("a10") int format, @Part("a11") int mode,
                                   @Part("op") int op);

    /**
     * For a non-2xx status, Retrofit gives a Response whose body() is null and whose errorBody()
     * holds the content. If the converter can't build a JsonObject from a successful body, the
     * caller gets an exception rather than a Response.
     */
    @FormUrlEncoded @POST("login")
    Call<JsonObject> login(@Field("a1") String email, @Field("a2") String password, @Field("op") int op);

    @FormUrlEncoded @POST("postCredits")
    Call<ResponseBody> postCredits(@Field("a1") String a1, @Field("a2") String a2, @Field("a3") String a3, @Field("a4") String a4, @Field("a5") int a5,
                                   @Field("a6") String a6, @Field("op") int op);

    @FormUrlEncoded @POST("postPayment")
    Call<ResponseBody> postPayment(@Field("a1") int amount, @Field("a2") String type, @Field("a3") String promo, @Field("op") int op);

    /**
     * Eleven positional String fields come before op. The compiler can't catch two Strings passed
     * in swapped order, such as title and summary, so callers must follow the a1 to a11 order
     * exactly. changesJson and descriptionHtml are sent as given.
     */
    @FormUrlEncoded @POST("postProject")
    Call<ResponseBody> postProject(@Field("a1") String ownerOrPid, @Field("a2") String title, @Field("a3") String summary, @Field("a4") String coverLink,
                                   @Field("a5") String category, @Field("a6") String subCategory, @Field("a7") String stage, @Field("a8") String tags,
                                   @Field("a9") String descriptionHtml, @Field("a10") String status, @Field("a11") String changesJson, @Field("op") int op);

    @FormUrlEncoded @POST("postRedeemRequest")
    Call<ResponseBody> postRedeemRequest(@Field("a1") int amount, @Field("a2") String transactionId, @Field("a3") String timestamp, @Field("op") int op);

    @FormUrlEncoded @POST("postRequirements")
    Call<ResponseBody> postRequirements(@Field("a1") String pid, @Field("a2") String title, @Field("a3") String description, @Field("a4") String quantity,
                                        @Field("a5") String type, @Field("a6") String link, @Field("op") int op);

    /**
     * s1 to s8 map to a1 to a8 in order. A null slot omits that key entirely, while "" sends the
     * key with an empty value.
     */
    @FormUrlEncoded @POST("search")
    Call<JsonObject> search(@Field("a1") String s1, @Field("a2") String s2, @Field("a3") String s3, @Field("a4") String s4, @Field("a5") String s5,
                            @Field("a6") String s6, @Field("a7") String s7, @Field("a8") String s8, @Field("a9") int offset, @Field("op") int op);

    @FormUrlEncoded @POST("sendRequest")
    Call<JsonObject> sendRequest(@Field("a1") String cid, @Field("op") int op);

    @FormUrlEncoded @POST("unlinkFile")
    Call<ResponseBody> unlinkFile(@Field("a1") String data, @Field("op") int op);

    /**
     * jsonNames must already be built text. Form encoding percent-escapes its quotes and brackets
     * on the wire, and the server's form parser decodes them.
     */
    @FormUrlEncoded @POST("unlinkFiles")
    Call<ResponseBody> unlinkFiles(@Field("a1") String jsonNames, @Field("op") int op);

    @FormUrlEncoded @POST("updateAuthExtra")
    Call<JsonObject> updateAuthExtra(@Field("a1") String sqlId, @Field("a2") int type, @Field("a3") int institute, @Field("a4") String branch,
                                     @Field("a5") int startYear, @Field("a6") String groupId, @Field("op") int op);

    @FormUrlEncoded @POST("updateBasicInfo")
    Call<ResponseBody> updateBasicInfo(@Field("a1") String name, @Field("a2") String gender, @Field("a3") String mStatus, @Field("a4") String dob,
                                       @Field("a5") String bloodGroup, @Field("a6") String summary, @Field("a7") String hobbies, @Field("op") int op);

    @FormUrlEncoded @POST("updateBlockedChat")
    Call<ResponseBody> updateBlockedChat(@Field("a1") String uid, @Field("a2") int currentIsBlocked, @Field("a3") int newStatus, @Field("op") int op);

    /**
     * Twelve String fields in a fixed order carry the same swap risk as postProject, and
     * attachmentsJson must be serialized by the caller.
     */
    @FormUrlEncoded @POST("updateCVExtra")
    Call<JsonObject> updateCVExtra(@Field("a1") String cveId, @Field("a2") String title, @Field("a3") String logo, @Field("a4") String institute,
                                   @Field("a5") String board, @Field("a6") String fromTime, @Field("a7") String toTime, @Field("a8") String marks,
                                   @Field("a9") String mMarks, @Field("a10") String description, @Field("a11") String type,
                                   @Field("a12") String attachmentsJson, @Field("op") int op);

    @FormUrlEncoded @POST("updateCVExtras")
    Call<ResponseBody> updateCVExtras(@Field("a1") String changesJson, @Field("a2") String listJson, @Field("op") int op);

    @FormUrlEncoded @POST("updateContactDetails")
    Call<ResponseBody> updateContactDetails(@Field("a1") String name, @Field("a2") String email, @Field("a3") String contact, @Field("a4") int showProfile,
                                            @Field("a5") String pAddress, @Field("a6") String cAddress, @Field("op") int op);

    @FormUrlEncoded @POST("updateLocation")
    Call<ResponseBody> updateLocation(@Field("a1") String offerId, @Field("a2") String status, @Field("op") int op);

    @FormUrlEncoded @POST("updateMessageStatus")
    Call<ResponseBody> updateMessageStatus(@Field("a1") String mid, @Field("a2") String uidOrPattern, @Field("a3") String status, @Field("op") int op);

    @FormUrlEncoded @POST("updateNetworkStats")
    Call<ResponseBody> updateNetworkStats(@Field("a1") String uidOrSid, @Field("op") int op);

    /**
     * The file part sits at the a6 position. skillsJson and removedSkillsJson are caller-built
     * RequestBody parts, each with its own media type.
     */
    @Multipart @POST("updateProfile")
    Call<JsonObject> updateProfile(@Part("a1") RequestBody myId, @Part("a2") RequestBody filename, @Part("a3") RequestBody firstName,
                                   @Part("a4") RequestBody lastName, @Part("a5") RequestBody link, @Part MultipartBody.Part file,
                                   @Part("a7") RequestBody location, @Part("a8") RequestBody introVideo, @Part("a9") RequestBody skillsJson,
                                   @Part("a10") RequestBody headline, @Part("a11") RequestBody sEmail, @Part("a12") RequestBody contact,
                                   @Part("a13") RequestBody removedSkillsJson, @Part("op") int op);

    @FormUrlEncoded @POST("updateSuggestion")
    Call<ResponseBody> updateSuggestion(@Field("a1") int suggestionId, @Field("a2") int accept, @Field("op") int op);

    @FormUrlEncoded @POST("updateToken")
    Call<ResponseBody> updateToken(@Field("a1") String value, @Field("op") int op);

    /**
     * The file part's field name and filename come entirely from how the caller builds it, for
     * example with MultipartBody.Part.createFormData(name, filename, body). The same holds for
     * uploadCVFile and uploadFile, which differ only in path.
     */
    @Multipart @POST("uploadAttachment")
    Call<ResponseBody> uploadAttachment(@Part MultipartBody.Part file, @Part("op") int op);

    @Multipart @POST("uploadCVFile")
    Call<ResponseBody> uploadCVFile(@Part MultipartBody.Part file, @Part("op") int op);

    @Multipart @POST("uploadFile")
    Call<ResponseBody> uploadFile(@Part MultipartBody.Part file, @Part("op") int op);
}
