/*
 * Part of the stand-in servers (StandInServer): sign-in, registration, the user's own page, uploaded
 * pictures.
 */
package standin;

import static standin.Call.error;
import static standin.Call.obj;
import static standin.Call.ok;

import java.util.Map;

final class Accounts {
    private static final String PHONE = "\\d{12}";

    static void register(Data data) {
        Map<String, String> pendingCodes = new java.util.HashMap<>();

        StandInServer.route("search-user-by-phone.php", call -> {
            String phone = call.field("phone");
            if (phone == null || !phone.matches(PHONE)) return obj("status", "error", "description", "Invalid phone number");
            return data.byPhone.containsKey(phone)
                    ? obj("status", "true", "description", "Enter your code or ask for a new one")
                    : obj("status", "false", "description", "New number: please register");
        });

        // Without sms_code: checks the fields and sends a code; with it: creates the account.
        StandInServer.route("register.php", call -> {
            String phone = call.field("phone");
            if (phone == null || !phone.matches(PHONE)) return error("phone", "Invalid phone number");
            if (data.byPhone.containsKey(phone)) return error("phone", "This phone is already registered");
            if (blank(call.field("first_name"))) return error("first_name", "Enter your first name");
            if (blank(call.field("last_name"))) return error("surname", "Enter your surname");
            String email = call.field("email");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("email", "Invalid e-mail");
            String code = call.field("sms_code");
            if (code == null) {
                pendingCodes.put(phone, data.sendSms(phone));
                return error("sms", "We have sent you a code");
            }
            if (!code.equals(pendingCodes.get(phone))) return error("sms", "Wrong code");
            pendingCodes.remove(phone);
            Data.Account account = new Data.Account();
            account.userId = data.nextId();
            account.phone = phone;
            account.code = code;
            account.firstName = call.field("first_name");
            account.lastName = call.field("last_name");
            account.email = email;
            account.device = call.field("device");
            data.byPhone.put(phone, account);
            call.setHeader("csrftoken", data.signIn(account));
            return ok();
        });

        // Without sms_code: a new code for a known phone (forgot_password); with it: signs in.
        StandInServer.route("login.php", call -> {
            Data.Account account = data.byPhone.get(call.field("phone"));
            if (account == null) return error("phone", "Unknown phone number");
            String code = call.field("sms_code");
            if (code == null) {
                pendingCodes.put(account.phone, data.sendSms(account.phone));
                return error("sms", "We have sent you a new code");
            }
            if (code.equals(pendingCodes.get(account.phone))) {
                account.code = pendingCodes.remove(account.phone);
            } else if (!code.equals(account.code)) {
                return error("sms", "Wrong code");
            }
            if (call.field("device") != null) account.device = call.field("device");
            call.setHeader("csrftoken", data.signIn(account));
            return ok();
        });

        StandInServer.route("logout.php", call -> {
            if (data.byToken.remove(call.header("csrftoken")) == null) return error("token", "Not signed in");
            return ok();
        });

        StandInServer.route("mypage.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            Map<String, Object> answer = ok();
            answer.put("user", account);
            return answer;
        });

        // An uploaded picture is kept under a new link; an avatar becomes the user's, a transport photo his transport's.
        StandInServer.route("fileUpload.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            byte[] picture = call.file("picture");
            if (picture == null) return error("picture", "No picture");
            String link = "img" + data.nextId() + ".jpg";
            data.images.put(link, picture);
            if ("avatar".equals(call.header("ImageType"))) account.avatar = link;
            if ("order".equals(call.header("ImageType"))) account.orderPictures.add(link);
            if ("documents".equals(call.header("ImageType"))) account.documents.add(link);
            if ("transport".equals(call.header("ImageType"))) account.transportPhotos().add(link);
            return obj("status", "true", "link", link);
        });

        StandInServer.route("users/bonus", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            return obj("bonus", account.bonus, "bonus_credit", account.bonusCredit);
        });

        // A courier's general info; the stand-in accepts the registration at once and the user becomes a courier.
        StandInServer.route("addcourier.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            com.google.gson.JsonObject info = call.json().getAsJsonObject();
            for (String key : new String[]{"first_name", "last_name", "email"}) {
                if (!info.has(key) || blank(info.get(key).getAsString())) return error(key.equals("last_name") ? "surname" : key, "Required");
            }
            account.firstName = info.get("first_name").getAsString();
            account.lastName = info.get("last_name").getAsString();
            account.email = info.get("email").getAsString();
            account.role = "courier";
            data.notify(account.userId, "courier_access", null, "Courier access", "You are a courier now: plan your schedule");
            return ok();
        });

        StandInServer.route("getimg.php", call -> {
            byte[] image = data.images.get(call.field("img"));
            return image == null ? null : new Call.Raw("image/jpeg", image);
        });
    }

    static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private Accounts() {
    }
}
