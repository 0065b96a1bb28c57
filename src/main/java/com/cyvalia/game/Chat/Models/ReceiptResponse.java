/*
 * Maps a receipt reply to a list of per-message receipts keyed by message id. Each receipt holds
 * the two admin time strings that ChatMessage accepts through its setters.
 */
package com.cyvalia.game.Chat.Models;

import java.util.ArrayList;

/**
 * Reply of receipt_sync.php: delivered and seen times of the user's messages.
 */
public class ReceiptResponse {

    private Data data;

    public Data getData() { return data; }

    public static class Data {

        private ArrayList<Receipt> receipts;

        public ArrayList<Receipt> getReceipts() { return receipts; }
    }

    public static class Receipt {

        private int id;
        private String admin_delivered_at;
        private String admin_seen_at;

        public int getId() { return id; }

        public String getAdmin_delivered_at() { return admin_delivered_at; }

        public String getAdmin_seen_at() { return admin_seen_at; }
    }
}
