/*
 * Connects the app's chat to Firebase Authentication and the Realtime Database, where each order's
 * chat lives under "orders" with its member ids and messages. checkRegistration creates an account
 * or signs one in and can end in onCompleted. A chat is then found with checkOrder or made with
 * createChat, and both report the order's push key through onExistingChat. checkUserInChat keeps a
 * listener on the member list until stopCheckUserInChat, while addUserToChat and createMessage
 * write into a chat by its key. Results go back through the FirebaseAuthBehaviour given to
 * setFirebaseHelperBehaviour, which must be set before checkOrder or checkUserInChat, since some
 * of their branches call it without a null check.
 */
package ua.com.telbetia.boosik.chat;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import ua.com.telbetia.boosik.models.ServerBug;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.entities.FireMessage;
import ua.com.telbetia.boosik.models.entities.FireOrder;
import ua.com.telbetia.boosik.models.entities.FireUser;
import ua.com.telbetia.boosik.utils.Logger;

public class FirebaseHelper {
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuthBehaviour firebaseHelperBehaviour;
    /**
     * Push key of the current chat, set by a match in checkOrder or by createChat. checkOrder does
     * not clear it, so it can still hold a key from an earlier call.
     */
    private String mOrderFirebaseKey;
    /**
     * Set per checkOrder call: cleared at its start and set when a stored order matches.
     */
    private boolean existingChat;
    private boolean existingUser;
    /**
     * Last member key passed to addUserToChat, used to skip writing the same key twice in a row.
     */
    private String prevUserAuthKey;
    /**
     * The reference and listener attached by checkUserInChat, kept so stopCheckUserInChat can
     * detach them.
     */
    private DatabaseReference userInChatRef;
    private ValueEventListener userInChatListener;

    public FirebaseHelper() {
        mFirebaseDatabase = FirebaseDatabase.getInstance();
    }

    public void setFirebaseHelperBehaviour(FirebaseAuthBehaviour firebaseHelperBehaviour) {
        this.firebaseHelperBehaviour = firebaseHelperBehaviour;
    }

    /**
     * Does anything only while nobody is signed in. With no match under "users" a new account is
     * created; otherwise it signs in with the user's email. The query is read once, so this
     * choice runs a single time per call.
     */
    public void checkRegistration(final User user, final String password){
        if (FirebaseAuth.getInstance().getCurrentUser() == null){
            DatabaseReference database = FirebaseDatabase.getInstance().getReference("users");
            Logger.e(new Gson().toJson(user));
            // Looks up accounts by phone number among the records that
            // createUserWithEmailAndPassword pushes under "users".
            Query query = database.orderByChild("phone").equalTo(user.getPhone());
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.getChildrenCount() <= 0){
                        createUserWithEmailAndPassword(user,password);
                    } else{
                        // Pads short emails the same way createUserWithEmailAndPassword does, so
                        // the sign-in address matches the one the account was made with. A
                        // nine-character email gets "123456789" appended, while one of ten or more
                        // characters is kept as is.
                        String email = user.getEmail().length() < 10 ? user.getEmail() + "123456789" : user.getEmail();
                        signInWithEmailAndPassword(email, password);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Logger.e(FirebaseHelper.class.getSimpleName()+ " checkRegistration onCancelled " + databaseError.toString());
                }
            });
        }
    }

    public void createUserWithEmailAndPassword(final User user, final String password){
        // This changes the caller's User object as well, so the padded email is the one stored in
        // the FireUser below.
        if (user.getEmail().length() < 10){
            user.setEmail(user.getEmail()+"123456789");
        }
        FirebaseAuth mAuth =  FirebaseAuth.getInstance();
        mAuth.createUserWithEmailAndPassword(user.getEmail(), password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // A successful account creation already signs the new account in. This
                            // call therefore finds a current user, skips signing in and only fires
                            // onCompleted, and that current user's uid is then read as the
                            // FirebaseId.
                            signInWithEmailAndPassword(user.getEmail(), password);
                            FireUser fireUser = new FireUser();
                            fireUser.setEmail(user.getEmail());
                            fireUser.setFirstName(user.getFirstName());
                            fireUser.setLastName(user.getLastName());
                            fireUser.setPhone(user.getPhone());
                            fireUser.setFirebaseId(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid());

                            // Each new account adds one record under a fresh push key in "users",
                            // which the phone query in checkRegistration later finds.
                            FirebaseDatabase.getInstance().getReference().child("users").push().setValue(fireUser);
                        } else {
                            // When creation fails, for example because the email is already
                            // registered, the same credentials are tried for sign-in.
                            signInWithEmailAndPassword(user.getEmail(), password);
                        }
                    }
                });
    }

    public void createDbMsg(){
        // Writes a fixed string under a new push key at the database root.
        mFirebaseDatabase.getReference().push().setValue("tttttt");

    }

    public void createBug(ServerBug bug){
        // Each bug report gets its own push key under "server_bugs", so reports do not overwrite
        // each other.
        mFirebaseDatabase.getReference().child("server_bugs").push().setValue(bug);

    }

    private void signInWithEmailAndPassword(String email, String password){
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null){
            auth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()){
                        Log.e("IOSH", "signInWithEmailAndPassword isSuccessful");
                    }
                }
            });
        }
        // onCompleted fires as soon as sign-in has been started, or right away if someone is
        // already signed in. It neither waits for nor reports the sign-in result.
        if (firebaseHelperBehaviour != null){
            firebaseHelperBehaviour.onCompleted();
        }
    }

    public void getPassword(final User user){
    }

    public void getUserInfo(final String firebaseUserId){

    }
    public void checkOrder(final String orderId){
        Logger.e(FirebaseHelper.class.getSimpleName()+ " checkOrder  " + orderId);
        existingChat = false;
        // Reads the whole "orders" node once and compares each stored orderId with the one given.
        // The first match wins, and its push key becomes mOrderFirebaseKey.
        mFirebaseDatabase.getReference("orders").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Logger.e(FirebaseHelper.class.getSimpleName()+ " checkOrder dataSnapshot raw " + dataSnapshot.toString());
                if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0){
                    for (DataSnapshot snapshotValue : dataSnapshot.getChildren()){
                        if (snapshotValue.getValue(FireOrder.class) != null && snapshotValue.getValue(FireOrder.class).getOrderId().equals(orderId)){
                            existingChat = true;
                            mOrderFirebaseKey = snapshotValue.getKey();
                            break;
                        }
                    }
                    if (existingChat){
                        if (firebaseHelperBehaviour != null && mOrderFirebaseKey != null){
                            firebaseHelperBehaviour.onExistingChat(mOrderFirebaseKey);
                        }
                    } else {
                        // Both this branch (no match) and the one below (an empty "orders" node)
                        // call onChatMissing.
                        firebaseHelperBehaviour.onChatMissing();
                    }
                } else {
                    firebaseHelperBehaviour.onChatMissing();
                    Logger.e(FirebaseHelper.class.getSimpleName()+ " checkOrder  firebaseHelperBehaviour.onChatMissing()");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Logger.e(FirebaseHelper.class.getSimpleName()+ " checkOrder onCancelled");
                Logger.e(FirebaseHelper.class.getSimpleName()+ " checkOrder onCancelled " + databaseError.toString());
            }
        });
    }

    public void createChat(final String orderId){
        final FireOrder fireOrder = new FireOrder();
        fireOrder.setOrderId(orderId);
        fireOrder.setDate(System.currentTimeMillis());
        DatabaseReference databaseReference = mFirebaseDatabase.getReference();
        // push().getKey() makes the new key on the device before anything is written, so it can be
        // stored and reported at once.
        mOrderFirebaseKey = databaseReference.child("orders").push().getKey();
        databaseReference.child("orders").child(mOrderFirebaseKey).setValue(fireOrder);
        // The signed-in user becomes the chat's first member, under a push key in
        // "firebaseUserId", so a signed-in user is required here.
        FirebaseDatabase.getInstance().getReference().child("orders").child(mOrderFirebaseKey).child("firebaseUserId").push().setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
        if (firebaseHelperBehaviour != null){
            // onExistingChat is called right after the writes are queued, without waiting for them
            // to finish.
            firebaseHelperBehaviour.onExistingChat(mOrderFirebaseKey);
        }
    }

    public void addUserToChat(String mOrderFirebaseKey, String newUserKey){
        // The parameter hides the field of the same name. Only the key just before is compared, so
        // calls with A, A, B, A write A, B and A.
        if (!newUserKey.equals(prevUserAuthKey)){
            FirebaseDatabase.getInstance().getReference().child("orders").child(mOrderFirebaseKey).child("firebaseUserId").push().setValue(newUserKey);
        }
        prevUserAuthKey = newUserKey;
    }
    public void checkUserInChat(final String mOrderFirebaseKey, final String userAuthKey){
        // Reset before attaching. An earlier listener of this helper is removed first; the new one
        // stays attached until stopCheckUserInChat and rescans the member list on every change, so
        // onMissingUserInChat is called each time the key is absent.
        existingUser = false;
        Logger.e(FirebaseHelper.class.getSimpleName()+ " check user in chat " + mOrderFirebaseKey );
        stopCheckUserInChat();
        userInChatRef = mFirebaseDatabase.getReference("orders").child(mOrderFirebaseKey).child("firebaseUserId");
        userInChatListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Logger.e(FirebaseHelper.class.getSimpleName()+ " checkUser dataSnapshot raw " + dataSnapshot.toString());
                // Each child under "firebaseUserId" is a member key written by createChat or
                // addUserToChat, and a match stops the scan.
                for (DataSnapshot snapshotValue : dataSnapshot.getChildren()){
                    String snapshotV = snapshotValue.getValue(String.class);
                    Logger.e(FirebaseHelper.class.getSimpleName()+ " checkUser dataSnapshot.getChildren()  snapshotV " + snapshotV+"; userAuthKey " + userAuthKey);
                    if (snapshotValue.getValue().equals(userAuthKey)){
                        existingUser = true;
                        break;
                    }
                }
                // existingUser is cleared only before attaching. Once one change finds the key,
                // later changes no longer reach onMissingUserInChat for this listener.
                if (existingUser){
                    Logger.e(FirebaseHelper.class.getSimpleName()+ " checkUserInChat  user exist in chat");
                } else {
                    firebaseHelperBehaviour.onMissingUserInChat(mOrderFirebaseKey, userAuthKey);
                    Logger.e(FirebaseHelper.class.getSimpleName()+ " checkUserInChat  firebaseHelperBehaviour.onMissingUserInChat()");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Logger.e(FirebaseHelper.class.getSimpleName()+ " checkUserInChat onCancelled");
                Logger.e(FirebaseHelper.class.getSimpleName()+ " checkUserInChat onCancelled " + databaseError.toString());
            }
        };
        userInChatRef.addValueEventListener(userInChatListener);
    }

    public void stopCheckUserInChat(){
        // Does nothing before the first checkUserInChat, and the fields are kept after removal.
        if (userInChatRef != null && userInChatListener != null){
            userInChatRef.removeEventListener(userInChatListener);
        }
    }

    public void createMessage(String mOrderFirebaseKey, FireMessage fireMessage){
        // Messages go under the given order key's "messages" node, one push key each.
        FirebaseDatabase.getInstance().getReference().child("orders").child(mOrderFirebaseKey).child("messages").push().setValue(fireMessage);
    }

    /**
     * Callbacks that report the results of sign-in, chat lookup and member checks back to whoever
     * set them.
     */
    public interface FirebaseAuthBehaviour {
        void onCompleted();
        void onExistingChat(String chatId);
        void onChatMissing();
        void onMissingUserInChat(String mOrderFirebaseKey, String userAuthKey);
    }

    public interface UserInfoGetter{
        void onGetUserInfo(FireUser user);
    }
}
