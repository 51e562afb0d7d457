/*
 * Defines two kinds of static table and nothing else: int arrays that each list a set of attribute
 * ids in a fixed order, and int constants that each name one position inside such a list. An
 * INDEX_ value means something only together with the array it is used with, because the same id
 * can sit at different positions in different arrays. Nothing here records which constant goes
 * with which array, so that pairing exists only where the two are used together. The constants and
 * the arrays are independent of each other, and no member is computed from another.
 */
package app.resources2;

/**
 * Styleable attribute id arrays and the indices of attributes within them.
 */
public final class ResourceIds {
    /**
     * Each INDEX_ field is a compile-time constant, so javac copies its value into every class
     * that reads it. A new value here reaches a caller only after that caller is recompiled.
     * Reading one of these constants also does not start initialization of this class, whereas the
     * first read of any ATTRS_ array does.
     */
    public static final int INDEX_A = 3;
    /**
     * A position of 21 is in range only for an array with at least 22 entries. ATTRS_u has exactly
     * 22, so 21 is its last position, and ATTRS_a with 29 also covers it. ATTRS_t has only 7
     * entries, so indexing it at 21 would throw ArrayIndexOutOfBoundsException.
     */
    public static final int INDEX_A0 = 21;
    public static final int INDEX_A1 = 0;
    /**
     * INDEX_A3 and INDEX_A4 both hold 4. They are separate constants, not aliases: equal values do
     * not tie them together, and editing one leaves the other unchanged.
     */
    public static final int INDEX_A3 = 4;
    public static final int INDEX_A4 = 4;
    public static final int INDEX_A6 = 6;
    /**
     * Read in the order INDEX_e7 to INDEX_z7, then INDEX_A7 to INDEX_Z7, then INDEX_a8 to
     * INDEX_x8, these values count up by one from 0 to 73. Only 62 and 63 are left without a
     * constant. For example, INDEX_z7 is 21, INDEX_A7 is 22 and INDEX_Z7 is 47, so INDEX_a8
     * continues at 48.
     */
    public static final int INDEX_A7 = 22;
    public static final int INDEX_A8 = 1;
    public static final int INDEX_B = 4;
    /**
     * INDEX_B0 and INDEX_B7 further down both equal 23. Each one selects the 24th entry of
     * whatever array it is applied to.
     */
    public static final int INDEX_B0 = 23;
    public static final int INDEX_B1 = 1;
    public static final int INDEX_B3 = 5;
    public static final int INDEX_B6 = 7;
    public static final int INDEX_B7 = 23;
    public static final int INDEX_B8 = 2;
    public static final int INDEX_C = 5;
    public static final int INDEX_C3 = 7;
    /**
     * Position 0 is the first entry. It is valid for any array with at least one entry, but not
     * for ATTRS_d or ATTRS_q, which have none.
     */
    public static final int INDEX_C5 = 0;
    public static final int INDEX_C6 = 8;
    public static final int INDEX_C7 = 24;
    public static final int INDEX_D = 6;
    public static final int INDEX_D1 = 0;
    public static final int INDEX_D3 = 8;
    public static final int INDEX_D5 = 1;
    public static final int INDEX_D6 = 9;
    public static final int INDEX_D7 = 25;
    public static final int INDEX_E = 7;
    public static final int INDEX_E1 = 1;
    public static final int INDEX_E3 = 9;
    public static final int INDEX_E5 = 2;
    public static final int INDEX_E7 = 26;
    /**
     * INDEX_E8 through INDEX_L8 count from 0 to 7, one step per letter. Their values overlap those
     * of INDEX_A8 (1) and INDEX_B8 (2) above, which belong to no such run.
     */
    public static final int INDEX_E8 = 0;
    public static final int INDEX_F = 8;
    public static final int INDEX_F1 = 2;
    public static final int INDEX_F3 = 10;
    public static final int INDEX_F5 = 3;
    public static final int INDEX_F7 = 27;
    public static final int INDEX_F8 = 1;
    public static final int INDEX_G = 9;
    /**
     * INDEX_G0 and INDEX_J0 are both 0, and INDEX_K0 is 1. After that, INDEX_L0 through INDEX_Z0
     * rise by one from 3 to 17, so none of these constants takes the value 2.
     */
    public static final int INDEX_G0 = 0;
    public static final int INDEX_G5 = 4;
    public static final int INDEX_G7 = 28;
    public static final int INDEX_G8 = 2;
    public static final int INDEX_H = 10;
    public static final int INDEX_H3 = 0;
    public static final int INDEX_H5 = 5;
    public static final int INDEX_H7 = 29;
    public static final int INDEX_H8 = 3;
    public static final int INDEX_I = 11;
    public static final int INDEX_I3 = 1;
    public static final int INDEX_I5 = 6;
    public static final int INDEX_I7 = 30;
    public static final int INDEX_I8 = 4;
    public static final int INDEX_J = 12;
    public static final int INDEX_J0 = 0;
    public static final int INDEX_J3 = 2;
    public static final int INDEX_J5 = 7;
    public static final int INDEX_J7 = 31;
    public static final int INDEX_J8 = 5;
    public static final int INDEX_K = 13;
    public static final int INDEX_K0 = 1;
    public static final int INDEX_K3 = 3;
    public static final int INDEX_K5 = 8;
    public static final int INDEX_K7 = 32;
    public static final int INDEX_K8 = 6;
    public static final int INDEX_L = 14;
    public static final int INDEX_L0 = 3;
    public static final int INDEX_L3 = 4;
    /**
     * INDEX_L4 through INDEX_P4 count from 0 to 4. A second count, INDEX_R4 through INDEX_Z4,
     * starts again at 0 further down.
     */
    public static final int INDEX_L4 = 0;
    public static final int INDEX_L5 = 9;
    public static final int INDEX_L7 = 33;
    public static final int INDEX_L8 = 7;
    public static final int INDEX_M = 15;
    public static final int INDEX_M0 = 4;
    public static final int INDEX_M3 = 5;
    public static final int INDEX_M4 = 1;
    public static final int INDEX_M7 = 34;
    public static final int INDEX_N = 16;
    public static final int INDEX_N0 = 5;
    public static final int INDEX_N3 = 6;
    public static final int INDEX_N4 = 2;
    public static final int INDEX_N7 = 35;
    public static final int INDEX_O = 17;
    public static final int INDEX_O0 = 6;
    public static final int INDEX_O3 = 7;
    public static final int INDEX_O4 = 3;
    public static final int INDEX_O5 = 2;
    /**
     * INDEX_O6 through INDEX_Y6 rise by one from 0 to 10. INDEX_Z6 then jumps to 12, so none of
     * these constants takes the value 11.
     */
    public static final int INDEX_O6 = 0;
    public static final int INDEX_O7 = 36;
    public static final int INDEX_P = 18;
    public static final int INDEX_P0 = 7;
    public static final int INDEX_P2 = 0;
    public static final int INDEX_P3 = 8;
    public static final int INDEX_P4 = 4;
    public static final int INDEX_P5 = 3;
    public static final int INDEX_P6 = 1;
    public static final int INDEX_P7 = 37;
    public static final int INDEX_Q = 19;
    public static final int INDEX_Q0 = 8;
    public static final int INDEX_Q2 = 1;
    public static final int INDEX_Q3 = 9;
    public static final int INDEX_Q5 = 4;
    public static final int INDEX_Q6 = 2;
    public static final int INDEX_Q7 = 38;
    public static final int INDEX_R = 20;
    public static final int INDEX_R0 = 9;
    public static final int INDEX_R2 = 2;
    /**
     * INDEX_R4 restarts at 0 and climbs one per letter to 8 at INDEX_Z4. INDEX_a4 repeats 8 before
     * INDEX_b4 and INDEX_c4 go on to 9 and 10.
     */
    public static final int INDEX_R4 = 0;
    public static final int INDEX_R5 = 5;
    public static final int INDEX_R6 = 3;
    public static final int INDEX_R7 = 39;
    public static final int INDEX_S = 21;
    public static final int INDEX_S0 = 10;
    public static final int INDEX_S2 = 3;
    public static final int INDEX_S4 = 1;
    public static final int INDEX_S5 = 6;
    public static final int INDEX_S6 = 4;
    public static final int INDEX_S7 = 40;
    public static final int INDEX_T = 22;
    public static final int INDEX_T0 = 11;
    public static final int INDEX_T2 = 4;
    public static final int INDEX_T3 = 0;
    public static final int INDEX_T4 = 2;
    public static final int INDEX_T6 = 5;
    public static final int INDEX_T7 = 41;
    public static final int INDEX_U = 23;
    public static final int INDEX_U0 = 12;
    public static final int INDEX_U2 = 5;
    public static final int INDEX_U3 = 1;
    public static final int INDEX_U4 = 3;
    public static final int INDEX_U5 = 0;
    public static final int INDEX_U6 = 6;
    public static final int INDEX_U7 = 42;
    public static final int INDEX_V = 24;
    public static final int INDEX_V0 = 13;
    /**
     * INDEX_V1 and INDEX_W1 are 0 and 1, and so are INDEX_Y1 and INDEX_Z1. They fit any array with
     * at least two entries, such as ATTRS_f or ATTRS_U1.
     */
    public static final int INDEX_V1 = 0;
    public static final int INDEX_V2 = 6;
    public static final int INDEX_V3 = 2;
    public static final int INDEX_V4 = 4;
    public static final int INDEX_V5 = 2;
    public static final int INDEX_V6 = 7;
    public static final int INDEX_V7 = 43;
    public static final int INDEX_W = 25;
    public static final int INDEX_W0 = 14;
    public static final int INDEX_W1 = 1;
    public static final int INDEX_W3 = 3;
    public static final int INDEX_W4 = 5;
    public static final int INDEX_W5 = 3;
    public static final int INDEX_W6 = 8;
    public static final int INDEX_W7 = 44;
    public static final int INDEX_X = 26;
    public static final int INDEX_X0 = 15;
    public static final int INDEX_X2 = 0;
    public static final int INDEX_X3 = 4;
    public static final int INDEX_X4 = 6;
    public static final int INDEX_X5 = 4;
    public static final int INDEX_X6 = 9;
    public static final int INDEX_X7 = 45;
    public static final int INDEX_Y0 = 16;
    public static final int INDEX_Y1 = 0;
    public static final int INDEX_Y2 = 1;
    public static final int INDEX_Y3 = 6;
    public static final int INDEX_Y4 = 7;
    public static final int INDEX_Y5 = 5;
    public static final int INDEX_Y6 = 10;
    public static final int INDEX_Y7 = 46;
    public static final int INDEX_Z0 = 17;
    public static final int INDEX_Z1 = 1;
    public static final int INDEX_Z2 = 2;
    public static final int INDEX_Z3 = 7;
    public static final int INDEX_Z4 = 8;
    public static final int INDEX_Z5 = 6;
    /**
     * 12 as a position needs an array with at least 13 entries; ATTRS_z5 has exactly 13, and
     * ATTRS_G2 also has 13.
     */
    public static final int INDEX_Z6 = 12;
    public static final int INDEX_Z7 = 47;
    public static final int INDEX_a1 = 18;
    public static final int INDEX_a2 = 2;
    public static final int INDEX_a3 = 3;
    public static final int INDEX_a4 = 8;
    public static final int INDEX_a5 = 9;
    public static final int INDEX_a6 = 7;
    public static final int INDEX_a7 = 14;
    public static final int INDEX_a8 = 48;
    public static final int INDEX_b0 = 0;
    public static final int INDEX_b1 = 19;
    public static final int INDEX_b2 = 3;
    public static final int INDEX_b3 = 4;
    public static final int INDEX_b4 = 9;
    public static final int INDEX_b5 = 10;
    public static final int INDEX_b6 = 8;
    public static final int INDEX_b8 = 49;
    public static final int INDEX_c0 = 1;
    public static final int INDEX_c1 = 20;
    public static final int INDEX_c2 = 4;
    public static final int INDEX_c3 = 5;
    public static final int INDEX_c4 = 10;
    public static final int INDEX_c5 = 11;
    public static final int INDEX_c6 = 9;
    /**
     * INDEX_c7 and INDEX_e7 are both 0. Only the INDEX_e7 value starts the long 0 to 73 count
     * described at INDEX_A7.
     */
    public static final int INDEX_c7 = 0;
    public static final int INDEX_c8 = 50;
    public static final int INDEX_d0 = 2;
    public static final int INDEX_d1 = 21;
    public static final int INDEX_d2 = 5;
    public static final int INDEX_d3 = 6;
    public static final int INDEX_d5 = 12;
    public static final int INDEX_d6 = 10;
    public static final int INDEX_d8 = 51;
    public static final int INDEX_e1 = 22;
    public static final int INDEX_e2 = 6;
    public static final int INDEX_e3 = 7;
    public static final int INDEX_e5 = 13;
    public static final int INDEX_e6 = 11;
    public static final int INDEX_e7 = 0;
    public static final int INDEX_e8 = 52;
    public static final int INDEX_f0 = 0;
    public static final int INDEX_f1 = 23;
    public static final int INDEX_f2 = 7;
    public static final int INDEX_f3 = 8;
    public static final int INDEX_f5 = 14;
    public static final int INDEX_f6 = 12;
    public static final int INDEX_f7 = 1;
    public static final int INDEX_f8 = 53;
    public static final int INDEX_g0 = 1;
    public static final int INDEX_g1 = 24;
    public static final int INDEX_g2 = 8;
    public static final int INDEX_g3 = 9;
    public static final int INDEX_g4 = 0;
    public static final int INDEX_g5 = 15;
    public static final int INDEX_g6 = 13;
    public static final int INDEX_g7 = 2;
    public static final int INDEX_g8 = 54;
    public static final int INDEX_h0 = 2;
    public static final int INDEX_h1 = 25;
    public static final int INDEX_h2 = 9;
    public static final int INDEX_h3 = 10;
    public static final int INDEX_h4 = 1;
    public static final int INDEX_h6 = 14;
    public static final int INDEX_h7 = 3;
    public static final int INDEX_h8 = 55;
    public static final int INDEX_i0 = 3;
    public static final int INDEX_i1 = 26;
    public static final int INDEX_i2 = 10;
    public static final int INDEX_i3 = 11;
    public static final int INDEX_i6 = 15;
    public static final int INDEX_i7 = 4;
    public static final int INDEX_i8 = 56;
    public static final int INDEX_j0 = 4;
    public static final int INDEX_j1 = 27;
    public static final int INDEX_j2 = 11;
    public static final int INDEX_j3 = 12;
    public static final int INDEX_j4 = 0;
    public static final int INDEX_j6 = 16;
    public static final int INDEX_j7 = 5;
    public static final int INDEX_j8 = 57;
    public static final int INDEX_k0 = 5;
    public static final int INDEX_k1 = 28;
    public static final int INDEX_k2 = 12;
    public static final int INDEX_k3 = 13;
    public static final int INDEX_k4 = 1;
    public static final int INDEX_k6 = 17;
    public static final int INDEX_k7 = 6;
    public static final int INDEX_k8 = 58;
    public static final int INDEX_l0 = 6;
    public static final int INDEX_l1 = 29;
    public static final int INDEX_l2 = 15;
    public static final int INDEX_l3 = 14;
    public static final int INDEX_l6 = 18;
    public static final int INDEX_l7 = 7;
    public static final int INDEX_l8 = 59;
    public static final int INDEX_m0 = 7;
    public static final int INDEX_m1 = 30;
    public static final int INDEX_m2 = 16;
    public static final int INDEX_m3 = 15;
    public static final int INDEX_m6 = 19;
    public static final int INDEX_m7 = 8;
    public static final int INDEX_m8 = 60;
    /**
     * INDEX_n, INDEX_o and INDEX_p hold 0, 1 and 2, and INDEX_x, INDEX_y and INDEX_z repeat the
     * same three values. Three positions fit any array with at least three entries, such as
     * ATTRS_m, ATTRS_w2 or ATTRS_S8.
     */
    public static final int INDEX_n = 0;
    public static final int INDEX_n0 = 8;
    public static final int INDEX_n1 = 31;
    public static final int INDEX_n3 = 16;
    public static final int INDEX_n4 = 0;
    public static final int INDEX_n6 = 20;
    public static final int INDEX_n7 = 9;
    public static final int INDEX_n8 = 61;
    public static final int INDEX_o = 1;
    public static final int INDEX_o0 = 9;
    public static final int INDEX_o1 = 32;
    public static final int INDEX_o2 = 0;
    public static final int INDEX_o3 = 19;
    public static final int INDEX_o4 = 1;
    public static final int INDEX_o6 = 21;
    public static final int INDEX_o7 = 10;
    /**
     * INDEX_n8 is 61 and INDEX_o8 is 64, which leaves 62 and 63 without a constant. From 64 the
     * run continues by one up to 73 at INDEX_x8.
     */
    public static final int INDEX_o8 = 64;
    public static final int INDEX_p = 2;
    public static final int INDEX_p0 = 10;
    public static final int INDEX_p1 = 33;
    public static final int INDEX_p3 = 20;
    public static final int INDEX_p4 = 2;
    public static final int INDEX_p5 = 0;
    public static final int INDEX_p6 = 22;
    public static final int INDEX_p7 = 11;
    public static final int INDEX_p8 = 65;
    public static final int INDEX_q0 = 11;
    public static final int INDEX_q1 = 34;
    public static final int INDEX_q3 = 21;
    public static final int INDEX_q6 = 23;
    public static final int INDEX_q7 = 12;
    public static final int INDEX_q8 = 66;
    public static final int INDEX_r0 = 12;
    public static final int INDEX_r1 = 35;
    public static final int INDEX_r4 = 0;
    public static final int INDEX_r5 = 0;
    public static final int INDEX_r6 = 24;
    public static final int INDEX_r7 = 13;
    public static final int INDEX_r8 = 67;
    public static final int INDEX_s0 = 13;
    public static final int INDEX_s1 = 36;
    public static final int INDEX_s3 = 0;
    public static final int INDEX_s4 = 1;
    public static final int INDEX_s5 = 1;
    public static final int INDEX_s7 = 14;
    public static final int INDEX_s8 = 68;
    public static final int INDEX_t0 = 14;
    public static final int INDEX_t1 = 37;
    public static final int INDEX_t2 = 0;
    public static final int INDEX_t3 = 1;
    public static final int INDEX_t4 = 2;
    public static final int INDEX_t7 = 15;
    public static final int INDEX_t8 = 69;
    public static final int INDEX_u0 = 15;
    /**
     * INDEX_t1 is 37 and INDEX_u1 is 39, so no constant of this run takes the value 38.
     */
    public static final int INDEX_u1 = 39;
    public static final int INDEX_u2 = 1;
    public static final int INDEX_u3 = 2;
    public static final int INDEX_u6 = 0;
    public static final int INDEX_u7 = 16;
    public static final int INDEX_u8 = 70;
    public static final int INDEX_v0 = 16;
    public static final int INDEX_v1 = 40;
    public static final int INDEX_v2 = 2;
    public static final int INDEX_v3 = 3;
    public static final int INDEX_v5 = 0;
    public static final int INDEX_v6 = 1;
    public static final int INDEX_v7 = 17;
    public static final int INDEX_v8 = 71;
    public static final int INDEX_w0 = 17;
    public static final int INDEX_w1 = 41;
    public static final int INDEX_w4 = 0;
    public static final int INDEX_w6 = 2;
    public static final int INDEX_w7 = 18;
    public static final int INDEX_w8 = 72;
    public static final int INDEX_x = 0;
    public static final int INDEX_x0 = 18;
    public static final int INDEX_x3 = 1;
    public static final int INDEX_x4 = 1;
    public static final int INDEX_x6 = 3;
    public static final int INDEX_x7 = 19;
    /**
     * 73 is the largest value among all INDEX_ constants. It needs an array of at least 74
     * entries, which ATTRS_d7 has exactly and ATTRS_v, with 127, exceeds.
     */
    public static final int INDEX_x8 = 73;
    public static final int INDEX_y = 1;
    public static final int INDEX_y0 = 19;
    public static final int INDEX_y3 = 2;
    public static final int INDEX_y4 = 2;
    public static final int INDEX_y5 = 0;
    public static final int INDEX_y6 = 4;
    public static final int INDEX_y7 = 20;
    public static final int INDEX_z = 2;
    public static final int INDEX_z0 = 20;
    public static final int INDEX_z3 = 3;
    public static final int INDEX_z4 = 3;
    public static final int INDEX_z6 = 5;
    public static final int INDEX_z7 = 21;
    /**
     * INDEX_z8 is 0 and points at the first entry, as INDEX_c7 and INDEX_e7 do.
     */
    public static final int INDEX_z8 = 0;
    /**
     * final fixes only the reference to each ATTRS_ array: any code holding the array can still
     * write its elements, and every reader shares that one object. In ATTRS_a the 29 ids ascend
     * from first to last. The id at position 12, 2130969055, also sits at position 3 of ATTRS_k
     * and position 0 of ATTRS_S1, which shows why a position is tied to one array.
     */
    public static final int[] ATTRS_a = {2130968664, 2130968671, 2130968672, 2130968954, 2130968955, 2130968956,
            2130968957, 2130968958, 2130968959, 2130969000, 2130969019, 2130969020, 2130969055, 2130969173,
            2130969181, 2130969187, 2130969188, 2130969199, 2130969406, 2130969428, 2130969562, 2130969792,
            2130969844, 2130969853, 2130969854, 2130969997, 2130970001, 2130970140, 2130970154};
    /**
     * With one entry, only position 0 is in range for ATTRS_b. The same holds for ATTRS_c,
     * ATTRS_C0, ATTRS_S1, ATTRS_m5, ATTRS_b7, ATTRS_R8 and the other one-entry arrays.
     */
    public static final int[] ATTRS_b = {16842931};
    public static final int[] ATTRS_c = {16843071};
    /**
     * ATTRS_d has length 0, so any index into it throws ArrayIndexOutOfBoundsException, and a loop
     * over it runs zero times. ATTRS_q is also empty but is a separate object, so a comparison of
     * the two with == is false.
     */
    public static final int[] ATTRS_d = new int[0];
    /**
     * ATTRS_e starts with the same two ids as ATTRS_a, at positions 0 and 1. Its third id,
     * 2130968859, is not in ATTRS_a, so positions from 2 onward no longer match between the two
     * arrays.
     */
    public static final int[] ATTRS_e = {2130968664, 2130968671, 2130968859, 2130969173, 2130970001, 2130970154};
    public static final int[] ATTRS_f = {2130969082, 2130969412};
    /**
     * One id below the 2130968000 range comes first, and the larger ids follow in ascending order.
     * The array holds 8 entries in all.
     */
    public static final int[] ATTRS_g = {16842994, 2130968739, 2130968742, 2130969549, 2130969550, 2130969788,
            2130969934, 2130969942};
    /**
     * ATTRS_h and ATTRS_G6 list the same six ids in the same order, but they are distinct arrays.
     * Arrays.equals reports them equal, while == does not, and a write into one leaves the other
     * unchanged.
     */
    public static final int[] ATTRS_h = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * 16843161 is at position 1 here but at position 0 in both ATTRS_j and ATTRS_H6. So an index
     * chosen for this array selects a different id in those two.
     */
    public static final int[] ATTRS_i = {16842960, 16843161};
    public static final int[] ATTRS_j = {16843161, 16843849, 16843850, 16843851};
    /**
     * Three small ids occupy positions 0 to 2, so 2130969055 lands at position 3 here.
     */
    public static final int[] ATTRS_k = {16842964, 16843919, 16844096, 2130969055, 2130969083, 2130969538,
            2130969539, 2130969540, 2130969987};
    public static final int[] ATTRS_l = {2130969978, 2130969979, 2130969983, 2130969984};
    public static final int[] ATTRS_m = {2130969534, 2130969535, 2130969536};
    public static final int[] ATTRS_q = new int[0];
    public static final int[] ATTRS_r = {16843033, 2130969967, 2130970134, 2130970135};
    public static final int[] ATTRS_s = {16843074, 2130970128, 2130970129, 2130970130};
    /**
     * The seven ids ascend, so positions run from 0 to 6.
     */
    public static final int[] ATTRS_t = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * ATTRS_u and ATTRS_N6 share four ids at different positions. 2130969151 and 2130969160 are at
     * 16 and 17 here but at 12 and 13 in ATTRS_N6, and 2130970045 and 2130970101 are at 20 and 21
     * here but at 14 and 15 there. ATTRS_u holds 22 entries in all.
     */
    public static final int[] ATTRS_u = {16842804, 2130968657, 2130968658, 2130968659, 2130968660, 2130968661,
            2130969034, 2130969035, 2130969036, 2130969037, 2130969039, 2130969040, 2130969041, 2130969042,
            2130969059, 2130969115, 2130969151, 2130969160, 2130969459, 2130969542, 2130970045, 2130970101};
    /**
     * With 127 entries, positions 0 to 126, ATTRS_v is the largest array here. Any INDEX_ value in
     * this class, up to 73, is in range for it.
     */
    public static final int[] ATTRS_v = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589,
            2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
            2130968607, 2130968608, 2130968609, 2130968610, 2130968615, 2130968617, 2130968618, 2130968619,
            2130968620, 2130968655, 2130968712, 2130968731, 2130968732, 2130968733, 2130968734, 2130968735,
            2130968744, 2130968745, 2130968806, 2130968817, 2130968872, 2130968873, 2130968874, 2130968876,
            2130968877, 2130968878, 2130968879, 2130968904, 2130968906, 2130968928, 2130968969, 2130969016,
            2130969017, 2130969018, 2130969022, 2130969027, 2130969047, 2130969048, 2130969052, 2130969053,
            2130969054, 2130969187, 2130969400, 2130969545, 2130969546, 2130969547, 2130969548, 2130969551,
            2130969552, 2130969553, 2130969554, 2130969555, 2130969556, 2130969557, 2130969558, 2130969559,
            2130969819, 2130969820, 2130969821, 2130969843, 2130969845, 2130969861, 2130969863, 2130969864,
            2130969865, 2130969890, 2130969893, 2130969907, 2130969908, 2130969952, 2130969953, 2130970009,
            2130970068, 2130970070, 2130970071, 2130970072, 2130970074, 2130970075, 2130970076, 2130970077,
            2130970089, 2130970090, 2130970159, 2130970160, 2130970162, 2130970163, 2130970212, 2130970226,
            2130970227, 2130970228, 2130970229, 2130970230, 2130970231, 2130970232, 2130970233, 2130970234,
            2130970235};
    /**
     * Its 27 ids ascend, so positions run from 0 to 26.
     */
    public static final int[] ATTRS_w = {2130968653, 2130968665, 2130968675, 2130968676, 2130968677, 2130968678,
            2130968679, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687,
            2130968688, 2130968689, 2130968690, 2130968691, 2130969189, 2130969190, 2130969458, 2130969719,
            2130969723, 2130969798, 2130969800, 2130970210, 2130970211};
    public static final int[] ATTRS_Y = {16843065, 2130969178, 2130969407, 2130969732, 2130969927, 2130969929,
            2130970171, 2130970174, 2130970179};
    /**
     * 2130969055 is at position 2 in this 17-entry array, against 12 in ATTRS_a and 3 in ATTRS_k.
     */
    public static final int[] ATTRS_Z = {2130968616, 2130968673, 2130969055, 2130969101, 2130969102, 2130969103,
            2130969104, 2130969105, 2130969106, 2130969107, 2130969182, 2130969728, 2130969791, 2130969811,
            2130969813, 2130969814, 2130969875};
    public static final int[] ATTRS_a0 = {16843072, 2130968944, 2130969422, 2130969914, 2130969922};
    /**
     * ATTRS_e0 and ATTRS_B2 share 2130969666 to 2130969668 and 2130969811, 2130969813, 2130969814
     * and 2130969818. ATTRS_B2 also holds 2130969816, which ATTRS_e0 lacks, so the shared ids keep
     * their order but not their positions.
     */
    public static final int[] ATTRS_e0 = {16843039, 16843040, 16843840, 2130968673, 2130968698, 2130968699,
            2130968700, 2130968701, 2130968702, 2130968704, 2130968705, 2130968706, 2130968707, 2130969167,
            2130969666, 2130969667, 2130969668, 2130969811, 2130969813, 2130969814, 2130969818, 2130969914,
            2130969922, 2130969926};
    public static final int[] ATTRS_C0 = {2130968621};
    public static final int[] ATTRS_D0 = {2130969860, 2130969925};
    /**
     * ATTRS_E0 and ATTRS_M5 share 2130968960, 2130968961, 2130968963, 2130968964 and 2130968966.
     * ATTRS_M5 also holds 2130968962 and 2130968965, which ATTRS_E0 lacks. For example, 2130968963
     * is at position 10 here and at position 3 in ATTRS_M5.
     */
    public static final int[] ATTRS_E0 = {16843071, 16843072, 2130968757, 2130968758, 2130968759, 2130968761,
            2130968762, 2130968764, 2130968960, 2130968961, 2130968963, 2130968964, 2130968966};
    /**
     * The 11 ids are consecutive, so position p holds 2130968774 + p. For example, position 10
     * holds 2130968784.
     */
    public static final int[] ATTRS_F0 = {2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 2130968779,
            2130968780, 2130968781, 2130968782, 2130968783, 2130968784};
    public static final int[] ATTRS_H0 = {16843016, 2130968803, 2130968804, 2130968805};
    /**
     * Seven small ids come first and then 35 larger ones, 42 entries in all. 2130969914 and
     * 2130969922, the whole of ATTRS_i4, sit at positions 38 and 39.
     */
    public static final int[] ATTRS_I0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237,
            2130968809, 2130968810, 2130968814, 2130968815, 2130968818, 2130968819, 2130968820, 2130968822,
            2130968823, 2130968824, 2130968825, 2130968826, 2130968827, 2130968828, 2130968833, 2130968834,
            2130968835, 2130968837, 2130968852, 2130968853, 2130968854, 2130968855, 2130968856, 2130968857,
            2130968858, 2130969071, 2130969179, 2130969201, 2130969205, 2130969877, 2130969914, 2130969922,
            2130969931, 2130970091, 2130970106};
    public static final int[] ATTRS_x1 = {2130968808, 2130968829, 2130968830, 2130968831, 2130969909, 2130969943,
            2130969944};
    public static final int[] ATTRS_y1 = {2130969408, 2130969410, 2130969411};
    public static final int[] ATTRS_z1 = {2130968848, 2130968851};
    public static final int[] ATTRS_C1 = {2130968849, 2130969697, 2130969910};
    public static final int[] ATTRS_G1 = {2130968863, 2130968864, 2130968865, 2130968967, 2130969085, 2130969086,
            2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969100, 2130969162,
            2130969722, 2130969884, 2130969886, 2130969988, 2130970140, 2130970142, 2130970143, 2130970150,
            2130970153, 2130970158};
    public static final int[] ATTRS_H1 = {2130969472, 2130969473};
    public static final int[] ATTRS_I1 = {16843173, 16843551, 16844359, 2130968622, 2130969451};
    public static final int[] ATTRS_J1 = {16843015, 2130968736, 2130968746, 2130968747};
    /**
     * ATTRS_K1 and ATTRS_N1 begin alike, but ATTRS_N1 puts 16843189 and 16843190 after 16843072.
     * So 16843551 is at position 13 here and at position 15 in ATTRS_N1, and every later shared id
     * is shifted in the same way.
     */
    public static final int[] ATTRS_K1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
            16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968626, 2130968629, 2130968693, 2130968694, 2130968695, 2130968786, 2130968949, 2130968950,
            2130969033, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137,
            2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969145, 2130969146,
            2130969147, 2130969148, 2130969149, 2130969169, 2130969474, 2130969475, 2130969476, 2130969477,
            2130969478, 2130969479, 2130969480, 2130969481, 2130969482, 2130969483, 2130969484, 2130969485,
            2130969486, 2130969487, 2130969488, 2130969489, 2130969490, 2130969491, 2130969492, 2130969493,
            2130969494, 2130969495, 2130969496, 2130969497, 2130969498, 2130969499, 2130969500, 2130969501,
            2130969502, 2130969503, 2130969504, 2130969505, 2130969506, 2130969507, 2130969508, 2130969509,
            2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969517,
            2130969518, 2130969519, 2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969526,
            2130969527, 2130969528, 2130969529, 2130969532, 2130969537, 2130969782, 2130969783, 2130969827,
            2130969836, 2130969841, 2130969855, 2130969856, 2130969857, 2130970182, 2130970184, 2130970186,
            2130970217};
    /**
     * ATTRS_L1 is another long ascending list that overlaps ATTRS_K1 and ATTRS_N1. Its extra early
     * ids move the shared ones to other positions, so an index from either of those arrays cannot
     * be reused here.
     */
    public static final int[] ATTRS_L1 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972,
            16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071,
            16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968693, 2130968694,
            2130968695, 2130968786, 2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968946,
            2130968949, 2130968950, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136,
            2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969145,
            2130969146, 2130969147, 2130969148, 2130969149, 2130969169, 2130969466, 2130969474, 2130969475,
            2130969476, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482, 2130969483,
            2130969484, 2130969485, 2130969486, 2130969487, 2130969488, 2130969489, 2130969490, 2130969491,
            2130969492, 2130969493, 2130969494, 2130969495, 2130969496, 2130969497, 2130969498, 2130969499,
            2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505, 2130969506, 2130969507,
            2130969508, 2130969509, 2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969515,
            2130969516, 2130969517, 2130969518, 2130969519, 2130969521, 2130969522, 2130969523, 2130969524,
            2130969525, 2130969526, 2130969527, 2130969528, 2130969529, 2130969532, 2130969533, 2130969537};
    public static final int[] ATTRS_M1 = {2130968952, 2130969840};
    public static final int[] ATTRS_N1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
            16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552,
            16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702,
            16843770, 16843840, 2130968626, 2130968629, 2130968693, 2130968694, 2130968695, 2130968786, 2130968945,
            2130968949, 2130968950, 2130969015, 2130969033, 2130969131, 2130969132, 2130969133, 2130969134,
            2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142,
            2130969143, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969169, 2130969474,
            2130969475, 2130969476, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482,
            2130969483, 2130969484, 2130969485, 2130969486, 2130969487, 2130969488, 2130969489, 2130969490,
            2130969491, 2130969493, 2130969494, 2130969495, 2130969496, 2130969497, 2130969498, 2130969499,
            2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505, 2130969506, 2130969507,
            2130969508, 2130969509, 2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969516,
            2130969517, 2130969518, 2130969519, 2130969521, 2130969522, 2130969523, 2130969524, 2130969525,
            2130969526, 2130969527, 2130969528, 2130969529, 2130969532, 2130969537, 2130969782, 2130969783,
            2130969827, 2130969836, 2130969841, 2130969857, 2130970184, 2130970186};
    public static final int[] ATTRS_O1 = {2130969450, 2130969986};
    /**
     * ATTRS_P1 shares 16842931 at position 0 with ATTRS_b and ATTRS_J2, so INDEX value 0 selects
     * that same id in all three.
     */
    public static final int[] ATTRS_P1 = {16842931, 2130969469, 2130969470, 2130969471, 2130969520, 2130969530,
            2130969531};
    /**
     * With 11 entries, positions 0 to 10 are in range, and 2130969730 is the last.
     */
    public static final int[] ATTRS_Q1 = {2130968652, 2130968994, 2130968995, 2130968996, 2130968997, 2130968998,
            2130968999, 2130969001, 2130969002, 2130969003, 2130969730};
    public static final int[] ATTRS_R1 = {2130968650, 2130968651, 2130968692, 2130968871, 2130969038, 2130969166,
            2130969951, 2130970112};
    public static final int[] ATTRS_S1 = {2130969055};
    public static final int[] ATTRS_T1 = {2130968862, 2130969055, 2130969093, 2130969094, 2130969179, 2130969931,
            2130969935};
    public static final int[] ATTRS_U1 = {2130968696, 2130968697};
    /**
     * ATTRS_X1 holds 17 entries, and its id 2130969055 is at position 4.
     */
    public static final int[] ATTRS_X1 = {16842766, 2130968673, 2130968674, 2130968711, 2130969055, 2130969071,
            2130969108, 2130969109, 2130969179, 2130969192, 2130969721, 2130969852, 2130969877, 2130969914,
            2130969922, 2130969931, 2130970203};
    /**
     * ATTRS_n2 holds only 2130968696, the same id as position 0 of ATTRS_U1. An index of 1 fits
     * ATTRS_U1 but is out of range here.
     */
    public static final int[] ATTRS_n2 = {2130968696};
    public static final int[] ATTRS_p2 = {2130969439, 2130969543};
    /**
     * The seven ids are consecutive, so position p holds 2130969152 + p, up to 2130969158 at
     * position 6.
     */
    public static final int[] ATTRS_q2 = {2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157,
            2130969158};
    public static final int[] ATTRS_r2 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969150, 2130969159,
            2130969160, 2130969161, 2130970191};
    public static final int[] ATTRS_s2 = {16843017, 16843264, 2130969164};
    /**
     * ATTRS_x2 is ATTRS_w2 without its middle id 16842960. So 16842961 is at position 2 in
     * ATTRS_w2 but at position 1 in ATTRS_x2.
     */
    public static final int[] ATTRS_w2 = {16842755, 16842960, 16842961};
    public static final int[] ATTRS_x2 = {16842755, 16842961};
    public static final int[] ATTRS_y2 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
            16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] ATTRS_z2 = {16843173, 16844052};
    public static final int[] ATTRS_A2 = {2130968624, 2130968708, 2130968730, 2130968968, 2130968989, 2130969401,
            2130969402, 2130969403, 2130969404, 2130969809, 2130969879, 2130969880, 2130969881, 2130970219};
    public static final int[] ATTRS_B2 = {2130969666, 2130969667, 2130969668, 2130969811, 2130969813, 2130969814,
            2130969816, 2130969818};
    /**
     * ATTRS_C2 starts with 16843551 and then lists the same eleven ids that open ATTRS_M8. So
     * 16843770 is at position 10 here and at 9 there, and 2130970182 is at 16 here and at 11
     * there.
     */
    public static final int[] ATTRS_C2 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
            16843558, 16843559, 16843560, 16843770, 16843840, 2130968993, 2130969165, 2130969782, 2130969784,
            2130970182, 2130970184, 2130970186};
    /**
     * ATTRS_D2 and ATTRS_F2 match on their first 16 entries and differ only at the end. ATTRS_D2
     * then runs 2130970221 to 2130970225, while ATTRS_F2 runs 2130970220 to 2130970224, so
     * 2130970221 is at position 16 here and at 17 in ATTRS_F2. Both hold 21 entries.
     */
    public static final int[] ATTRS_D2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968993, 2130969165, 2130969782, 2130969784, 2130970184, 2130970186,
            2130970221, 2130970222, 2130970223, 2130970224, 2130970225};
    /**
     * ATTRS_E2 holds 12 entries, and only 2130970184 among them is also near the end of ATTRS_D2
     * and ATTRS_F2.
     */
    public static final int[] ATTRS_E2 = {2130968993, 2130969033, 2130969165, 2130969448, 2130969784, 2130969827,
            2130969829, 2130969830, 2130969831, 2130969832, 2130969945, 2130970184};
    public static final int[] ATTRS_F2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968993, 2130969165, 2130969782, 2130969784, 2130970184, 2130970186,
            2130970220, 2130970221, 2130970222, 2130970223, 2130970224};
    public static final int[] ATTRS_G2 = {2130969165, 2130969784, 2130969785, 2130969786, 2130969801, 2130969803,
            2130969804, 2130970188, 2130970189, 2130970190, 2130970214, 2130970215, 2130970216};
    /**
     * ATTRS_H2 shares its long ascending middle run with ATTRS_K1, ATTRS_L1 and ATTRS_N1, but
     * starts with fewer small ids. The shared ids therefore sit at lower positions here.
     */
    public static final int[] ATTRS_H2 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843701, 16843702, 2130968693, 2130968694, 2130968695, 2130968786, 2130968949, 2130968950, 2130969169,
            2130969474, 2130969475, 2130969476, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481,
            2130969482, 2130969483, 2130969484, 2130969485, 2130969486, 2130969487, 2130969488, 2130969489,
            2130969490, 2130969491, 2130969492, 2130969493, 2130969494, 2130969495, 2130969496, 2130969497,
            2130969498, 2130969499, 2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505,
            2130969506, 2130969507, 2130969509, 2130969510, 2130969511, 2130969512, 2130969513, 2130969514,
            2130969515, 2130969516, 2130969517, 2130969518, 2130969519, 2130969521, 2130969522, 2130969523,
            2130969524, 2130969525, 2130969526, 2130969527, 2130969528, 2130969529, 2130969532, 2130969537,
            2130969720, 2130969725, 2130969731, 2130969735};
    public static final int[] ATTRS_I2 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969020, 2130969025,
            2130969726, 2130969930};
    public static final int[] ATTRS_J2 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] ATTRS_K2 = {2130969405, 2130969409};
    public static final int[] ATTRS_L2 = {16843436, 16843437};
    public static final int[] ATTRS_M2 = {2130968666, 2130968667, 2130968668, 2130968669, 2130968673};
    /**
     * The six ids are consecutive, so position p holds 2130969669 + p.
     */
    public static final int[] ATTRS_N2 = {2130969669, 2130969670, 2130969671, 2130969672, 2130969673, 2130969674};
    public static final int[] ATTRS_O2 = {16843296, 16843916, 2130969046, 2130969938, 2130969939, 2130969940,
            2130969941};
    public static final int[] ATTRS_W2 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968673,
            2130968674, 2130968977, 2130969055, 2130969199, 2130969202, 2130969203, 2130969204, 2130969206,
            2130969207, 2130969877, 2130969914, 2130969922, 2130969989, 2130969990, 2130970157};
    public static final int[] ATTRS_r3 = {16842766, 2130968807, 2130969909, 2130969944};
    public static final int[] ATTRS_w3 = {16843277, 2130968673, 2130969004, 2130969005, 2130969006, 2130969007,
            2130969797, 2130969862, 2130970236, 2130970237, 2130970238};
    public static final int[] ATTRS_G3 = {16843191, 16843192, 16843193, 16843194, 2130969420, 2130969432,
            2130969433, 2130969440, 2130969441, 2130969446};
    public static final int[] ATTRS_R3 = {16843237, 2130968760, 2130968809, 2130968811, 2130968812, 2130968813,
            2130968814, 2130969877, 2130969914, 2130969922, 2130969980, 2130969989, 2130969990};
    /**
     * Both ids of ATTRS_f4 appear in ATTRS_S3, 2130968746 at position 5 and 2130970205 at position
     * 10. ATTRS_K6 holds only 2130970205, at position 0.
     */
    public static final int[] ATTRS_S3 = {16843015, 2130968736, 2130968738, 2130968740, 2130968741, 2130968746,
            2130968785, 2130968816, 2130969072, 2130969079, 2130970205};
    public static final int[] ATTRS_d4 = {2130969981, 2130969982};
    public static final int[] ATTRS_e4 = {2130969021, 2130969023, 2130969024, 2130969026, 2130969460};
    public static final int[] ATTRS_f4 = {2130968746, 2130970205};
    /**
     * The pair 2130969914, 2130969922 also appears in ATTRS_e0, ATTRS_I0, ATTRS_X1, ATTRS_W2,
     * ATTRS_R3, ATTRS_h5, ATTRS_i5, ATTRS_M5, ATTRS_N5, ATTRS_t6 and ATTRS_d7, always adjacent but
     * at a different position in each.
     */
    public static final int[] ATTRS_i4 = {2130969914, 2130969922};
    public static final int[] ATTRS_l4 = {2130970115, 2130970116, 2130970117, 2130970118, 2130970175, 2130970176,
            2130970177};
    /**
     * ATTRS_m4 and ATTRS_q4 differ only at position 0. Indices 1 and 2 select the same ids,
     * 16844159 and 2130969542, in both arrays.
     */
    public static final int[] ATTRS_m4 = {16843958, 16844159, 2130969542};
    public static final int[] ATTRS_q4 = {16842804, 16844159, 2130969542};
    public static final int[] ATTRS_u4 = {2130968673, 2130968850, 2130969449};
    public static final int[] ATTRS_v4 = {2130969563, 2130969565, 2130969791, 2130969998, 2130970141};
    /**
     * All six ids of ATTRS_B4 also appear in the 23-entry ATTRS_C4, but ATTRS_C4 has 16842754 at
     * position 0, so 16842766 moves from position 0 here to position 1 there.
     */
    public static final int[] ATTRS_B4 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] ATTRS_C4 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231,
            16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613,
            2130968623, 2130968953, 2130969206, 2130969207, 2130969799, 2130969928, 2130970165};
    public static final int[] ATTRS_D4 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
            2130969851, 2130969991};
    /**
     * The six ids are consecutive, from 2130969736 at position 0 to 2130969741 at position 5.
     */
    public static final int[] ATTRS_E4 = {2130969736, 2130969737, 2130969738, 2130969739, 2130969740, 2130969741};
    public static final int[] ATTRS_F4 = {2130968626, 2130968629, 2130969033, 2130969781, 2130969783, 2130969827,
            2130969855, 2130969856, 2130969857, 2130970184};
    public static final int[] ATTRS_G4 = {2130969802, 2130969805};
    public static final int[] ATTRS_H4 = {2130968632, 2130968990, 2130969466, 2130969742, 2130969782, 2130969932};
    public static final int[] ATTRS_I4 = {2130969008, 2130969467};
    public static final int[] ATTRS_J4 = {2130970041, 2130970042, 2130970043};
    public static final int[] ATTRS_K4 = {16843093, 16843097, 16843173, 2130969665, 2130969914};
    public static final int[] ATTRS_Q4 = {2130968614, 2130968673, 2130969055, 2130969418, 2130969419, 2130969424,
            2130969425, 2130969429, 2130969430, 2130969431, 2130969443, 2130969444, 2130969445, 2130969446,
            2130969457, 2130969727};
    public static final int[] ATTRS_h5 = {2130969172, 2130969427, 2130969729, 2130969811, 2130969816, 2130969818,
            2130969914, 2130969922};
    /**
     * ATTRS_i5 holds 36 entries, positions 0 to 35. Its 2130969055 is at position 8.
     */
    public static final int[] ATTRS_i5 = {16842931, 16842964, 16842973, 16843039, 2130968714, 2130969023,
            2130969024, 2130969044, 2130969055, 2130969172, 2130969419, 2130969421, 2130969423, 2130969424,
            2130969425, 2130969426, 2130969431, 2130969432, 2130969433, 2130969434, 2130969435, 2130969436,
            2130969437, 2130969438, 2130969442, 2130969444, 2130969446, 2130969447, 2130969727, 2130969914,
            2130969922, 2130969992, 2130969993, 2130969994, 2130969995, 2130970166};
    public static final int[] ATTRS_j5 = {2130968847, 2130970040};
    public static final int[] ATTRS_k5 = {2130968654, 2130969030, 2130969031, 2130969032, 2130969541, 2130969716,
            2130969724, 2130969787, 2130969795, 2130969807, 2130969878, 2130969962, 2130969963, 2130969964,
            2130969965, 2130969966, 2130970167, 2130970168, 2130970169};
    public static final int[] ATTRS_l5 = {16843126, 16843465, 2130969808};
    public static final int[] ATTRS_m5 = {2130969977};
    public static final int[] ATTRS_n5 = {16842972, 16843551, 2130969508, 2130969782, 2130970217};
    public static final int[] ATTRS_o5 = {2130969697};
    public static final int[] ATTRS_q5 = {2130969733, 2130970209};
    public static final int[] ATTRS_t5 = {2130969810, 2130969817};
    public static final int[] ATTRS_u5 = {16842948, 16842987, 16842993, 2130969110, 2130969111, 2130969112,
            2130969113, 2130969114, 2130969468, 2130969876, 2130969950, 2130969968};
    public static final int[] ATTRS_w5 = {2130969413};
    public static final int[] ATTRS_x5 = {2130968703};
    public static final int[] ATTRS_z5 = {16842804, 16843087, 16843088, 2130968673, 2130969009, 2130969011,
            2130969055, 2130969163, 2130969180, 2130969791, 2130969989, 2130969990, 2130970136};
    /**
     * ATTRS_A5 holds 29 entries: seven small ids first, then 22 larger ones in ascending order.
     */
    public static final int[] ATTRS_A5 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364,
            2130968627, 2130968628, 2130968656, 2130968663, 2130968673, 2130968852, 2130968943, 2130969010,
            2130969168, 2130969172, 2130969180, 2130969395, 2130969465, 2130969858, 2130969859, 2130969887,
            2130969888, 2130969889, 2130969996, 2130970005, 2130970204, 2130970218};
    public static final int[] ATTRS_B5 = {2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968978,
            2130968979, 2130968980, 2130968981, 2130968982};
    /**
     * The first seven ids are consecutive, 2130968960 to 2130968966, so position p below 7 holds
     * 2130968960 + p. The four ids after them break that pattern.
     */
    public static final int[] ATTRS_M5 = {2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965,
            2130968966, 2130969914, 2130969922, 2130969989, 2130969990};
    public static final int[] ATTRS_N5 = {16843039, 16843040, 16843840, 2130968673, 2130968698, 2130968971,
            2130969914, 2130969922};
    /**
     * ATTRS_T5 holds 25 entries. The first five are small ids, and 2130970178 is last, at position
     * 24.
     */
    public static final int[] ATTRS_T5 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969170, 2130969171,
            2130969452, 2130969455, 2130969734, 2130970113, 2130970114, 2130970119, 2130970120, 2130970121,
            2130970125, 2130970126, 2130970127, 2130970131, 2130970132, 2130970133, 2130970171, 2130970172,
            2130970173, 2130970178};
    /**
     * The three ids are consecutive, from 2130969947 to 2130969949.
     */
    public static final int[] ATTRS_s6 = {2130969947, 2130969948, 2130969949};
    public static final int[] ATTRS_t6 = {16843039, 2130968612, 2130968630, 2130968670, 2130968673, 2130968674,
            2130969055, 2130969717, 2130969914, 2130969922};
    public static final int[] ATTRS_E6 = {16842930, 16843126, 16843131, 16843362, 2130969844};
    public static final int[] ATTRS_F6 = {16842960, 2130968951};
    /**
     * The same six ids as ATTRS_h, in the same order, so any position valid for one selects the
     * same id in the other.
     */
    public static final int[] ATTRS_G6 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ATTRS_H6 = {16843161};
    public static final int[] ATTRS_I6 = {2130969012};
    public static final int[] ATTRS_J6 = {16843044, 16843045, 16843074, 2130969933, 2130969961, 2130970007,
            2130970008, 2130970010, 2130970122, 2130970123, 2130970124, 2130970170, 2130970180, 2130970181};
    public static final int[] ATTRS_K6 = {2130970205};
    public static final int[] ATTRS_L6 = {16842754, 16842994, 16843087};
    /**
     * ATTRS_M6 holds 27 entries. Positions 0 to 21 are consecutive from 2130970011, and five
     * scattered ids, up to 2130970039, follow them.
     */
    public static final int[] ATTRS_M6 = {2130970011, 2130970012, 2130970013, 2130970014, 2130970015, 2130970016,
            2130970017, 2130970018, 2130970019, 2130970020, 2130970021, 2130970022, 2130970023, 2130970024,
            2130970025, 2130970026, 2130970027, 2130970028, 2130970029, 2130970030, 2130970031, 2130970032,
            2130970034, 2130970035, 2130970037, 2130970038, 2130970039};
    /**
     * ATTRS_N6 holds 16 entries, and its last four ids match the last entries of ATTRS_u at lower
     * positions.
     */
    public static final int[] ATTRS_N6 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
            16843106, 16843107, 16843108, 16843692, 16844165, 2130969151, 2130969160, 2130970045, 2130970101};
    public static final int[] ATTRS_b7 = {2130970096};
    /**
     * ATTRS_d7 holds 74 entries, positions 0 to 73, the same span as the run of index values that
     * starts at INDEX_e7 and ends at INDEX_x8. Seven small ids come first, and the rest ascend.
     */
    public static final int[] ATTRS_d7 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098,
            2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726,
            2130968727, 2130968728, 2130968729, 2130968983, 2130968984, 2130968985, 2130968986, 2130968987,
            2130968988, 2130968991, 2130968992, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065,
            2130969066, 2130969067, 2130969068, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077,
            2130969078, 2130969080, 2130969081, 2130969084, 2130969174, 2130969175, 2130969176, 2130969177,
            2130969183, 2130969184, 2130969185, 2130969186, 2130969822, 2130969823, 2130969824, 2130969825,
            2130969826, 2130969837, 2130969838, 2130969839, 2130969848, 2130969849, 2130969850, 2130969914,
            2130969922, 2130969970, 2130969971, 2130969972, 2130969973, 2130969974, 2130969975, 2130969976,
            2130970002, 2130970003, 2130970004};
    public static final int[] ATTRS_y8 = {16842804, 2130969069, 2130969070};
    /**
     * ATTRS_C8 holds 30 entries. The run 2130968954 to 2130968959 sits at positions 5 to 10 here
     * but at positions 3 to 8 in ATTRS_a.
     */
    public static final int[] ATTRS_C8 = {16842927, 16843072, 2130968737, 2130968860, 2130968861, 2130968954,
            2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130969562, 2130969564, 2130969718,
            2130969727, 2130969789, 2130969790, 2130969844, 2130969997, 2130969999, 2130970000, 2130970140,
            2130970144, 2130970145, 2130970146, 2130970147, 2130970148, 2130970149, 2130970151, 2130970152};
    public static final int[] ATTRS_D8 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087,
            2130968673};
    /**
     * Position p below 9 holds 16843552 + p. The array ends with 2130970182 at position 11.
     */
    public static final int[] ATTRS_M8 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558,
            16843559, 16843560, 16843770, 16843840, 2130970182};
    public static final int[] ATTRS_N8 = {16842960, 2130968662, 2130968947, 2130968948, 2130969050, 2130969467,
            2130969779, 2130969827, 2130969969, 2130970183, 2130970185};
    public static final int[] ATTRS_O8 = {2130968951, 2130969871, 2130969872, 2130969873, 2130969874};
    public static final int[] ATTRS_P8 = {16842752, 16842970, 2130969812, 2130969815, 2130970111};
    public static final int[] ATTRS_Q8 = {16842964, 2130968673, 2130968674};
    /**
     * 16842948 is also at position 0 of ATTRS_K1, ATTRS_L1, ATTRS_N1 and ATTRS_H2, so index 0
     * selects this same id in all five arrays.
     */
    public static final int[] ATTRS_R8 = {16842948};
    /**
     * ATTRS_S8 holds three ascending ids, positions 0 to 2. Like every ATTRS_ array, it is built
     * once when the class is initialized.
     */
    public static final int[] ATTRS_S8 = {16842960, 16842994, 16842995};

}
