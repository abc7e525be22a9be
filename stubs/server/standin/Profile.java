/*
 * Part of the stand-in servers (StandInServer): the user's account pages: payment and salary cards
 * (added through the payment gateway's card page), profile edits, courier edits and their photos,
 * the bonus account (top-up through the gateway, withdrawal to the salary card), referral promo
 * codes, the push switch and support feedback.
 * The payment gateway is a billing service: its pages (payments.example) never take a payment. Its
 * approval reaches the backend only at wayforpay/service.php, the route the real gateway calls
 * (serviceUrl); nothing in the stand-in calls it.
 */
package standin;

import static standin.Call.error;
import static standin.Call.obj;
import static standin.Call.ok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Profile {
    private static final String GATEWAY = "https://payments.example/wayforpay/";
    private static final String SERVICE_URL = "https://service.example/AppClient_1.0/wayforpay/service.php";
    private static final String CARD_RESULT_URL = "https://payments.example/client/wayforpay/createcardresult.php";
    /** Bonus each side gets when a friend activates a user's referral code. */
    private static final int REFERRAL_BONUS = 50;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A payment the gateway was asked for: a card registration or a bonus purchase. */
    private static final class Payment {
        Data.Account account;
        int amount;
        boolean card;
        boolean approved;
    }

    static void register(Data data) {
        Map<String, Payment> payments = new HashMap<>();
        Map<Data.Account, String> codes = new HashMap<>();
        Map<String, Data.Account> codeOwners = new HashMap<>();
        Set<Data.Account> activated = new HashSet<>();
        List<JsonObject> feedback = new ArrayList<>();

        StandInServer.route("getccard.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            Map<String, Object> answer = ok();
            answer.put("credit_cards", account.cards);
            return answer;
        });

        // The user's payment card (charges) or salary card (payouts), one of his cards.
        for (String route : new String[]{"setpaymentcard.php", "setsalarycard.php"}) {
            StandInServer.route(route, call -> {
                Data.Account account = call.account(data);
                if (account == null) return error("token", "Not signed in");
                Map<String, Object> card = card(account, call.field("card_id"));
                if (card == null) return error("card_id", "No such card");
                if (route.equals("setpaymentcard.php")) account.paymentCard = card;
                else account.salaryCard = card;
                return ok();
            });
        }

        StandInServer.route("deleteccard.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            Map<String, Object> card = card(account, call.field("card_id"));
            if (card == null) return error("card_id", "No such card");
            account.cards.remove(card);
            if (account.paymentCard == card) account.paymentCard = null;
            if (account.salaryCard == card) account.salaryCard = null;
            return ok();
        });

        // A card is added by a verification payment on the gateway's page; the card is the user's
        // once the gateway approves it at serviceUrl.
        StandInServer.route("addcreditcard.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            String reference = "card-" + data.nextId();
            Payment payment = new Payment();
            payment.account = account;
            payment.card = true;
            payment.amount = 1;
            payments.put(reference, payment);
            StandInServer.log("payment " + reference + " asked by " + account.phone);
            // The merchantSignature here is just the hex hash code of the reference. WayForPay
            // expects an HMAC-MD5 signature over the request's fields, made with the merchant's
            // secret key, so the real gateway would refuse this form.
            Map<String, Object> form = obj("url", GATEWAY + "verify", "transactionType", "VERIFY",
                    "merchantAccount", "service_example", "merchantDomainName", "service.example",
                    "merchantTransactionSecureType", "AUTO", "merchantTransactionType", "AUTH", "apiVersion", 1,
                    "merchantSignature", Integer.toHexString(reference.hashCode()), "orderReference", reference,
                    "orderDate", String.valueOf(System.currentTimeMillis() / 1000), "amount", "1", "currency", "UAH",
                    "productName", "Card verification", "productPrice", "1", "productCount", "1",
                    "returnUrl", CARD_RESULT_URL, "serviceUrl", SERVICE_URL,
                    "clientFirstName", text(account.firstName), "clientLastName", text(account.lastName),
                    "clientCountry", "UKR", "clientPhone", text(account.phone), "clientEmail", text(account.email));
            return obj("status", "true", "wfp_parameters", form);
        });

        StandInServer.route("checkCreateCardResult.php", call -> {
            if (call.account(data) == null) return error("token", "Not signed in");
            Payment payment = payments.get(call.field("register_card_id"));
            if (payment == null || !payment.card || payment.account != call.account(data)) return error("register_card_id", "No such card registration");
            return payment.approved ? ok() : error("payment", "The card is not confirmed yet");
        });

        // The gateway's pages: a form that never takes a payment.
        Call.Raw page = new Call.Raw("text/html; charset=utf-8", ("<html><body><h3>Payment gateway (stand-in)</h3>"
                + "<p>This gateway takes no payments: nothing has been paid.</p></body></html>").getBytes(StandardCharsets.UTF_8));
        StandInServer.route("wayforpay/verify", call -> page);
        StandInServer.route("wayforpay/pay", call -> page);

        // The gateway's report (WayForPay's serviceUrl call): an approved payment adds the card or
        // credits the bought bonuses.
        StandInServer.route("wayforpay/service.php", call -> {
            JsonObject report = call.json().getAsJsonObject();
            String reference = report.get("orderReference").getAsString();
            Payment payment = payments.get(reference);
            if (payment == null) return error("orderReference", "Unknown payment");
            if ("Approved".equals(report.get("transactionStatus").getAsString()) && !payment.approved) {
                payment.approved = true;
                if (payment.card) {
                    Map<String, Object> card = new LinkedHashMap<>();
                    card.put("id", data.nextId());
                    card.put("cardAlias", report.get("cardPan").getAsString());
                    card.put("nameOnCard", null);
                    card.put("recToken", report.get("recToken").getAsString());
                    card.put("createId", reference);
                    payment.account.cards.add(card);
                    data.notify(payment.account.userId, "wfp_cc_response_success", null, "Card added",
                            "Your card " + card.get("cardAlias") + " is added");
                } else {
                    payment.account.bonus += payment.amount;
                }
            }
            // The answer carries orderReference, status and time but no signature. WayForPay
            // expects the merchant's reply to its serviceUrl report to be signed with HMAC-MD5
            // over orderReference, status and time.
            return obj("orderReference", reference, "status", "accept", "time", System.currentTimeMillis() / 1000);
        });

        StandInServer.route("users/purchase", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            JsonObject sent = call.json().getAsJsonObject();
            int amount = sent.get("amount").getAsInt();
            if (account.paymentCard == null) return obj("error", "Choose a payment card first");
            if (amount <= 0) return obj("error", "Enter a positive amount");
            String reference = "bonus-" + data.nextId();
            Payment payment = new Payment();
            payment.account = account;
            payment.amount = amount;
            payments.put(reference, payment);
            StandInServer.log("payment " + reference + " asked by " + account.phone);
            return obj("wfpParams", GATEWAY + "pay?orderReference=" + reference + "&amount=" + amount + "&currency=UAH");
        });

        StandInServer.route("users/account2card", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            JsonObject sent = call.json().getAsJsonObject();
            int amount = sent.get("amount").getAsInt();
            if (account.salaryCard == null || !String.valueOf(account.salaryCard.get("cardAlias")).equals(string(sent, "card_pan"))) {
                return obj("error", "Choose a salary card first");
            }
            if (amount <= 0) return obj("error", "Enter a positive amount");
            if (amount > account.bonus) return obj("error", "Not enough bonuses");
            account.bonus -= amount;
            return obj("error", null);
        });

        // Each user's own referral code.
        StandInServer.route("users/promo_code", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            String code = codes.computeIfAbsent(account, a -> newCode(codeOwners));
            codeOwners.put(code, account);
            return obj("promo_code", code);
        });

        // A friend's code, once per user: both get the referral bonus.
        StandInServer.route("users/promo_code/activate", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            Data.Account owner = codeOwners.get(string(call.json().getAsJsonObject(), "code").toUpperCase());
            if (owner == null) return obj("error", "Unknown promo code");
            if (owner == account) return obj("error", "This is your own promo code");
            if (!activated.add(account)) return obj("error", "You have already activated a promo code");
            account.bonus += REFERRAL_BONUS;
            owner.bonus += REFERRAL_BONUS;
            return obj("error", "");
        });

        StandInServer.route("updateuserdata.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            JsonObject info = call.json().getAsJsonObject();
            Map<String, Object> wrong = setNames(account, info);
            if (wrong != null) return wrong;
            if (!string(info, "avatar").isEmpty()) account.avatar = string(info, "avatar");
            return ok();
        });

        // A courier's edit; the stand-in accepts it at once, as it does a courier's registration.
        StandInServer.route("updatecourierdata.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            if (!"courier".equals(account.role)) return error("role", "Not a courier");
            JsonObject info = call.json().getAsJsonObject();
            Map<String, Object> wrong = setNames(account, info);
            if (wrong != null) return wrong;
            JsonObject transport = info.has("transport") ? info.getAsJsonObject("transport") : new JsonObject();
            account.transportPhotos(); // the transport and its list of photos, never missing
            for (String key : new String[]{"transport_type", "license_plate", "model", "car_body", "car_brand"}) {
                account.transport.put(key, string(transport, key));
            }
            return ok();
        });

        // A courier's document or transport photo at its position: a new file, or one he has
        // already (existing_photo).
        StandInServer.route("tempFileUpload.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            String link = call.header("existing_photo");
            byte[] picture = call.file("picture");
            if (picture != null) {
                link = "img" + data.nextId() + ".jpg";
                data.images.put(link, picture);
            }
            if (link == null || !data.images.containsKey(link)) return error("picture", "No picture");
            int position = Integer.parseInt(call.header("position"));
            List<String> list;
            if ("documents".equals(call.header("ImageType"))) {
                list = account.documents;
            } else if ("transport".equals(call.header("ImageType"))) {
                list = account.transportPhotos();
            } else {
                return error("ImageType", "Unknown picture type");
            }
            while (list.size() <= position) list.add("");
            list.set(position, link);
            return obj("status", "true", "link", link);
        });

        StandInServer.route("pushonoff.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            if (!"1".equals(call.field("push")) && !"0".equals(call.field("push"))) return error("push", "push is 1 or 0");
            account.push = "1".equals(call.field("push"));
            return ok();
        });

        // Support feedback; a claim or a refusal names an order of the user's.
        StandInServer.route("addfeedback.php", call -> {
            String sent = call.field("new_feedback");
            if (sent == null) return error("new_feedback", "No feedback");
            JsonObject item = com.google.gson.JsonParser.parseString(sent).getAsJsonObject();
            String reason = string(item, "support_reasons");
            if (!List.of("feedback", "pretension", "refusal").contains(reason)) return error("support_reasons", "Unknown reason");
            if (!reason.equals("feedback")) {
                JsonObject order = data.orders.get(string(item, "order_number"));
                if (order == null) return error("order_number", "No such order");
                Data.Account account = call.account(data);
                if (account == null || !Orders.isCustomer(order, account) && !account.userId.equals(Orders.text(order, "courier_id"))) {
                    return error("user_to_order", "This is not your order");
                }
            }
            if (!string(item, "phone").matches("\\+?[\\d ()-]{10,}")) return error("phone", "Invalid phone number");
            if (!string(item, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("email", "Invalid e-mail");
            if (Accounts.blank(string(item, "comment"))) return error("comment", "Enter your comment");
            feedback.add(item);
            StandInServer.log("feedback: " + item);
            return ok();
        });
    }

    private static Map<String, Object> card(Data.Account account, String id) {
        for (Map<String, Object> card : account.cards) {
            if (String.valueOf(card.get("id")).equals(id)) return card;
        }
        return null;
    }

    /** The edit's names and e-mail become the account's; an error answer if one is missing or wrong. */
    private static Map<String, Object> setNames(Data.Account account, JsonObject info) {
        if (Accounts.blank(string(info, "first_name"))) return error("first_name", "Enter your first name");
        if (Accounts.blank(string(info, "last_name"))) return error("surname", "Enter your surname");
        if (!string(info, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("email", "Invalid e-mail");
        account.firstName = string(info, "first_name");
        account.lastName = string(info, "last_name");
        account.email = string(info, "email");
        return null;
    }

    private static String newCode(Map<String, Data.Account> taken) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        String code;
        do {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 8; i++) builder.append(letters.charAt(RANDOM.nextInt(letters.length())));
            code = builder.toString();
        } while (taken.containsKey(code));
        return code;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private Profile() {
    }
}
