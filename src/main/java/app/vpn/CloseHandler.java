/*
 * Fails pending updates once it is given a Throwable. g first hands the cause to the store and to
 * the channel held in the pending core's state. It then takes items from that channel one at a
 * time, completing the ack of each UpdateMessage taken with a failure that carries the cause. Only
 * the two objects fixed at construction are shared, and the drain repeats until a pass yields no
 * message.
 */
package app.vpn;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import q2.l1_2;

public final class CloseHandler extends k2.i_2 implements j2.l_2 {
    public final ScopeStore $store;
    public final DataStoreCore $pending;

    public CloseHandler(ScopeStore scopeStore, DataStoreCore dataStoreCore) {
        super(1);
        this.$store = scopeStore;
        this.$pending = dataStoreCore;
    }

    @Override
    public final Object g(Object obj) {
        Throwable th = (Throwable) obj;
        this.$store.g(th);
        s2.c_2 channel = (s2.c_2) this.$pending.state;
        channel.f(th, false);
        y1.g_2 handled;
        y1.g_2 unit;
        // Take every update still queued and fail it with the close cause
        do {
            AtomicLongFieldUpdater receiversUpdater = s2.c_2.h;
            long receivers = receiversUpdater.get(channel);
            AtomicLongFieldUpdater sendersUpdater = s2.c_2.g;
            long senders = sendersUpdater.get(channel);
            Object received;
            receive: {
                if (channel.r(senders, true)) {
                    Throwable closeCause = channel.m();
                    received = new s2.h_2(closeCause);
                } else {
                    s2.i_2 failed = s2.j_2.a_3;
                    // Only the low 60 bits of the sender counter are compared; when the receiver
                    // count has already reached them nothing is waiting, so the pass yields the
                    // failure marker and the loop ends.
                    if (receivers < (senders & 0xfffffffffffffffL)) {
                        o1.k_2 waiter = s2.e_2.k;
                        s2.k_2 segment = (s2.k_2) s2.c_2.l.get(channel);
                        while (!channel.r(sendersUpdater.get(channel), true)) {
                            // getAndIncrement claims a distinct index on each try, and the index
                            // is split into segment id and cell; with a segment size of 32, index
                            // 70 gives segment 2, cell 6. A missing segment makes the loop claim
                            // the next index.
                            long index = receiversUpdater.getAndIncrement(channel);
                            long segmentSize = s2.e_2.b;
                            long segmentId = index / segmentSize;
                            int cellIndex = (int) (index % segmentSize);
                            if (segment.c != segmentId) {
                                s2.k_2 foundSegment = channel.l(segmentId, segment);
                                if (foundSegment == null) {
                                    continue;
                                }
                                segment = foundSegment;
                            }
                            received = channel.A(segment, cellIndex, index, waiter);
                            // This result ends the pass with no message, after the segment and
                            // cell go to the waiter when it is an l1_2, and C and h are called.
                            if (received == s2.e_2.m) {
                                l1_2 suspendedWaiter;
                                if ((Object) waiter instanceof l1_2) {
                                    suspendedWaiter = (l1_2) (Object) waiter;
                                } else {
                                    suspendedWaiter = null;
                                }
                                if (suspendedWaiter != null) {
                                    suspendedWaiter.b(segment, cellIndex);
                                }
                                channel.C(index);
                                segment.h();
                                received = failed;
                                break receive;
                            }
                            // Any result other than o or n is the item taken; n is reported as
                            // unexpected and treated as none, while o goes round again with a new
                            // index.
                            if (received != s2.e_2.o) {
                                if (received != s2.e_2.n) {
                                    segment.a();
                                    break receive;
                                }
                                a3.a_2.l("unexpected");
                                received = null;
                                break receive;
                            }
                            if (index < channel.p()) {
                                segment.a();
                            }
                        }
                        Throwable closeCause = channel.m();
                        received = new s2.h_2(closeCause);
                    } else {
                        received = failed;
                    }
                }
            }
            // Any s2.i_2, including the failure marker, counts as no message.
            boolean isFailure = received instanceof s2.i_2;
            handled = null;
            if (isFailure) {
                received = null;
            }
            unit = y1.g_2.a;
            if (received != null) {
                q2.b1_2 ack = ((UpdateMessage) received).ack;
                // A null cause is replaced by a CancellationException so each ack gets a non-null
                // failure.
                Throwable cause = th == null
                        ? new CancellationException("DataStore scope was cancelled before updateData could complete")
                        : th;
                ack.H(new q2.m_2(cause, false));
                handled = unit;
            }
        } while (handled != null);
        // Reached on the first pass that takes no message; Unit is returned whether or not any ack
        // was completed.
        return unit;
    }
}
