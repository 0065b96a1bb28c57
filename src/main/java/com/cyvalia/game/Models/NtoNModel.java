/*
 * Mutable pair of a number and an amount, both held as strings and settable after creation.
 */
package com.cyvalia.game.Models;

public class NtoNModel {

    private String number;
    private String amount;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }

    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
}
