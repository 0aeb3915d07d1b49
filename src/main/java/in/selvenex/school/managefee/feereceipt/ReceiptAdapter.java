/*
 * Shows a student's paid transactions, one row each with its id, date and amount paid. The list
 * can be replaced as a whole through updateList. A tap hands the row under it to the activity's
 * getFeeListOfPaid, which loads that transaction's fee lines.
 */
package in.selvenex.school.managefee.feereceipt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.selvenex.school.R;
import in.selvenex.school.managefee.payment.FeeReceipt;

import java.util.ArrayList;

/**
 * Lists a student's paid transactions. Tapping one asks the activity for that transaction's fee
 * lines, which then opens it as a receipt.
 */
public class ReceiptAdapter extends RecyclerView.Adapter<ReceiptAdapter.MyViewHolder> {

    private final FeeReceiptActivity activity;
    /**
     * May be null. getItemCount then reports no rows, so the adapter can be attached before any
     * data arrives.
     */
    private ArrayList<FeeReceipt> list;
    /**
     * A colour int applied only to the transaction id text of each row.
     */
    private final int colorIs;

    public ReceiptAdapter(FeeReceiptActivity activity, ArrayList<FeeReceipt> list, int colorIs) {
        this.activity = activity;
        this.list = list;
        this.colorIs = colorIs;
    }

    public void updateList(ArrayList<FeeReceipt> list) {
        this.list = list;
        // The whole list is swapped rather than edited, so every row is rebound.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fee_receipt, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        FeeReceipt receipt = list.get(position);
        // Each row is labelled with localized strings around the raw server values, e.g.
        // "<transaction id label> : <TransactionId>".
        holder.tv_transaction_id.setText(activity.getString(R.string.fee_transaction_id) + " : " + receipt.getTransactionId());
        holder.tv_transaction_id.setTextColor(colorIs);
        holder.tv_date.setText(receipt.getTransactionDate());
        holder.tv_amount.setText(activity.getString(R.string.fee_amount_paid) + " : " + receipt.getAmountPaid());
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows rather than an exception.
        return list == null ? 0 : list.size();
    }

    /**
     * An inner, non-static class, so the click listener reads the adapter's current list and
     * activity at click time.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tv_transaction_id, tv_date, tv_amount;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_transaction_id = itemView.findViewById(R.id.tv_item_fee_receipt_transaction_id);
            tv_date = itemView.findViewById(R.id.tv_item_fee_receipt_date);
            tv_amount = itemView.findViewById(R.id.tv_item_fee_receipt_amount);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes the holder's position at click time rather than the one it was bound
                    // at. NO_POSITION comes back while the row is being removed or the data is
                    // changing, and such taps are ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // Reads from whatever list is current, so after updateList a tap refers to
                        // the new data.
                        activity.getFeeListOfPaid(list.get(position));
                    }
                }
            });
        }
    }
}
