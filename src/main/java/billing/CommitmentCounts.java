/*
 * Holds two commitment payment counts, given directly or read from a JSON object.
 */
package billing;

import lombok.SneakyThrows;

import org.json.JSONObject;

public final class CommitmentCounts {
    public final int commitmentPayments;
    public final int subsequentCommitmentPayments;

    public CommitmentCounts(int commitmentPayments, int subsequentCommitmentPayments) {
        this.commitmentPayments = commitmentPayments;
        this.subsequentCommitmentPayments = subsequentCommitmentPayments;
    }

    @SneakyThrows
    public CommitmentCounts(JSONObject json) {
        // getInt throws a JSONException when the key is missing or not numeric, and @SneakyThrows
        // rethrows it without a checked declaration; optInt yields 0 when the second key is
        // absent.
        this.commitmentPayments = json.getInt("commitmentPaymentsCount");
        this.subsequentCommitmentPayments = json.optInt("subsequentCommitmentPaymentsCount");
    }
}
