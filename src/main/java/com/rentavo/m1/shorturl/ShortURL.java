/*
 * Converts a numeric sequence number into a short, scrambled URL path tied to a domain, and
 * converts such a path back. createShortUrl base-62 encodes the number and picks a checksum table
 * from the number. It builds a one-byte checksum from the domain checksum and the encoded digits,
 * packs table and checksum into a two-character prefix, and replaces each digit through character
 * maps chosen by that checksum. decodeShortUrl splits off the prefix, recovers the table and
 * checksum, reverses the replacement, and recomputes the checksum to reject paths that do not fit
 * the caller's domain. The value from checksumDomain must be passed to both directions, and the
 * lookup tables are filled once at class load and only read afterwards.
 */
package com.rentavo.m1.shorturl;

/**
 * Every method is static and the only shared state is the lookup tables, so one class serves all
 * callers with no instance setup.
 */
public class ShortURL {
    /**
     * Indexed directly by a domain character's code, so checksumDomain only accepts characters
     * whose code fits this array's length; each value read is XORed into the domain checksum.
     */
    private static final int[] CHECKSUM_DOMAIN = { 77, 210, 110, 97, 231, 78, 181, 178, 150, 62, 46, 250, 102, 170, 154,
            223, 28, 85, 36, 177, 229, 191, 4, 52, 93, 135, 202, 226, 205, 38, 91, 182, 186, 132, 248, 147, 230, 60, 99,
            25, 194, 21, 109, 174, 220, 152, 225, 213, 235, 136, 34, 65, 121, 68, 222, 233, 74, 111, 33, 43, 26, 160,
            73, 127, 103, 207, 22, 35, 126, 146, 199, 2, 118, 114, 119, 208, 252, 219, 58, 55, 245, 133, 72, 106, 168,
            50, 0, 134, 24, 37, 47, 44, 151, 67, 122, 115, 159, 187, 173, 19, 156, 101, 138, 255, 59, 18, 192, 98, 238,
            148, 141, 8, 69, 153, 11, 232, 227, 92, 228, 155, 9, 211, 124, 188, 165, 200, 247, 158, 32, 224, 145, 144,
            214, 254, 216, 83, 209, 193, 45, 95, 1, 87, 172, 29, 108, 241, 41, 5, 90, 81, 163, 204, 125, 13, 157, 20,
            217, 48, 16, 162, 167, 104, 75, 100, 180, 240, 117, 195, 112, 185, 197, 171, 242, 14, 253, 251, 3, 179, 120,
            190, 212, 54, 71, 70, 57, 243, 79, 128, 218, 88, 198, 237, 49, 137, 61, 23, 17, 7, 105, 64, 244, 39, 12,
            215, 94, 166, 51, 139, 53, 82, 201, 246, 140, 63, 142, 176, 40, 131, 89, 221, 84, 196, 27, 189, 80, 86, 206,
            123, 130, 113, 164, 236, 107, 184, 56, 42, 31, 6, 129, 143, 149, 76, 234, 161, 15, 66, 96, 239, 30, 175,
            203, 183, 10, 249, 169, 116 };

    /**
     * Eight rows; checksumBase62 picks the row from a rotating table number and the column from a
     * base-62 character's code, which is at most 'z' (122) for the base-62 alphabet.
     * createShortUrl only starts on rows 1 to 7, but rotation reaches row 0 after row 7.
     */
    private static final int[][] CHECKSUM_TABLE = { { 103, 249, 23, 245, 206, 165, 19, 93, 10, 91, 32, 141, 34, 229, 38,
            9, 110, 173, 64, 151, 186, 228, 239, 197, 159, 29, 73, 178, 140, 131, 28, 216, 125, 189, 90, 86, 112, 98,
            75, 217, 176, 114, 37, 174, 227, 89, 205, 135, 70, 212, 215, 12, 211, 145, 111, 13, 218, 248, 246, 58, 191,
            158, 213, 8, 128, 36, 3, 66, 138, 250, 184, 99, 7, 53, 120, 157, 69, 203, 124, 116, 48, 252, 194, 177, 175,
            115, 251, 255, 45, 139, 155, 195, 142, 231, 105, 77, 87, 210, 27, 192, 21, 82, 201, 96, 185, 244, 137, 54,
            117, 129, 18, 25, 80, 22, 133, 254, 83, 179, 154, 169, 209, 166, 171, 81, 100, 149, 42, 230, 226, 236, 60,
            39, 26, 74, 61, 79, 78, 6, 219, 253, 126, 150, 208, 188, 168, 223, 146, 31, 63, 164, 62, 51, 163, 55, 85,
            95, 15, 72, 243, 235, 106, 113, 107, 167, 136, 144, 202, 41, 143, 46, 102, 234, 16, 156, 76, 152, 40, 92,
            181, 17, 198, 242, 183, 172, 84, 134, 240, 57, 214, 94, 193, 14, 30, 104, 162, 109, 44, 220, 147, 241, 68,
            0, 20, 221, 170, 190, 2, 1, 118, 187, 4, 237, 71, 65, 222, 35, 127, 67, 122, 49, 5, 196, 56, 200, 204, 50,
            101, 130, 233, 182, 225, 33, 52, 180, 24, 247, 161, 123, 224, 207, 59, 97, 88, 148, 108, 232, 153, 11, 47,
            119, 199, 121, 160, 43, 132, 238 },

            { 243, 221, 112, 74, 76, 158, 71, 125, 241, 244, 95, 126, 27, 7, 232, 218, 25, 64, 197, 151, 238, 192, 177,
            83, 207, 29, 86, 9, 156, 113, 91, 222, 104, 136, 247, 190, 226, 169, 147, 58, 101, 11, 154, 186, 227, 134,
            93, 248, 16, 229, 122, 59, 6, 175, 68, 143, 32, 167, 46, 210, 214, 250, 77, 89, 176, 117, 206, 78, 22, 92,
            48, 36, 205, 26, 170, 52, 237, 171, 204, 50, 162, 157, 140, 102, 63, 80, 219, 145, 223, 201, 34, 236, 216,
            105, 142, 179, 228, 10, 56, 203, 246, 107, 129, 127, 208, 155, 224, 51, 132, 182, 84, 153, 188, 230, 90, 45,
            198, 200, 150, 164, 240, 194, 81, 160, 191, 110, 61, 12, 15, 20, 120, 62, 72, 225, 24, 40, 138, 21, 100,
            195, 109, 231, 245, 185, 168, 82, 23, 69, 163, 141, 19, 193, 202, 254, 161, 18, 165, 174, 4, 85, 99, 2, 128,
            212, 54, 152, 121, 8, 28, 252, 96, 146, 253, 0, 217, 94, 211, 239, 166, 184, 108, 35, 88, 220, 30, 196, 255,
            65, 139, 199, 133, 75, 3, 149, 55, 131, 17, 115, 38, 116, 130, 172, 42, 135, 187, 73, 119, 60, 209, 159,
            173, 66, 33, 79, 106, 124, 249, 97, 70, 43, 183, 144, 39, 234, 215, 213, 111, 47, 31, 67, 180, 1, 242, 123,
            103, 251, 53, 181, 233, 98, 37, 41, 87, 57, 189, 114, 148, 235, 44, 5, 118, 137, 178, 13, 49, 14 },

            { 230, 185, 48, 115, 191, 67, 21, 163, 5, 62, 253, 139, 250, 107, 7, 210, 2, 173, 148, 165, 120, 241, 97,
            214, 10, 186, 223, 171, 76, 128, 87, 70, 29, 53, 116, 39, 179, 136, 88, 118, 167, 93, 245, 238, 225, 226,
            181, 155, 129, 158, 42, 92, 211, 27, 246, 90, 255, 86, 156, 254, 24, 153, 91, 149, 207, 36, 174, 121, 99,
            23, 1, 41, 47, 11, 154, 89, 19, 220, 180, 166, 35, 168, 150, 177, 44, 40, 235, 229, 184, 106, 95, 85, 59,
            111, 203, 22, 213, 178, 144, 130, 81, 66, 26, 195, 170, 126, 73, 151, 199, 55, 147, 82, 146, 34, 212, 196,
            133, 200, 209, 58, 218, 69, 30, 74, 32, 61, 251, 192, 77, 132, 198, 56, 237, 243, 234, 16, 114, 100, 172,
            28, 124, 43, 80, 215, 12, 50, 247, 152, 134, 190, 102, 236, 142, 248, 33, 175, 20, 160, 176, 202, 13, 108,
            216, 110, 65, 205, 122, 197, 164, 193, 103, 72, 141, 182, 117, 6, 98, 201, 79, 18, 4, 242, 25, 138, 119, 94,
            239, 8, 68, 228, 131, 123, 204, 96, 231, 188, 101, 189, 252, 3, 52, 31, 183, 159, 109, 240, 224, 38, 71, 63,
            194, 125, 84, 60, 0, 57, 221, 113, 145, 9, 46, 54, 206, 208, 105, 78, 112, 37, 104, 143, 219, 75, 135, 45,
            17, 222, 127, 232, 244, 157, 137, 140, 227, 233, 51, 249, 14, 217, 64, 49, 83, 161, 15, 169, 187, 162 },

            { 192, 205, 254, 25, 125, 102, 174, 107, 193, 248, 15, 91, 49, 75, 223, 141, 82, 201, 20, 159, 78, 12, 239,
            202, 204, 21, 134, 169, 229, 160, 166, 230, 77, 209, 162, 235, 244, 99, 51, 210, 37, 92, 175, 101, 164, 76,
            168, 183, 156, 7, 27, 33, 222, 96, 249, 145, 142, 238, 4, 212, 44, 123, 247, 170, 218, 97, 85, 63, 163, 231,
            23, 253, 108, 45, 72, 133, 9, 118, 216, 94, 115, 105, 214, 95, 196, 188, 236, 136, 233, 14, 120, 70, 126,
            65, 240, 42, 34, 138, 30, 154, 119, 5, 83, 241, 110, 246, 147, 40, 84, 50, 180, 219, 1, 22, 121, 199, 128,
            47, 148, 3, 80, 114, 151, 227, 39, 177, 104, 194, 208, 98, 221, 87, 153, 255, 167, 11, 137, 144, 226, 195,
            112, 132, 178, 8, 90, 106, 6, 158, 243, 60, 19, 191, 28, 59, 213, 186, 89, 79, 117, 71, 251, 18, 232, 181,
            38, 139, 190, 207, 32, 24, 161, 187, 173, 35, 182, 143, 206, 48, 149, 62, 211, 56, 100, 57, 69, 109, 146,
            36, 165, 41, 93, 52, 250, 157, 189, 215, 228, 150, 185, 127, 111, 197, 234, 129, 172, 252, 131, 237, 31,
            198, 74, 184, 179, 58, 13, 176, 55, 61, 17, 64, 203, 171, 10, 135, 116, 155, 140, 2, 53, 68, 224, 220, 0,
            26, 225, 88, 103, 122, 124, 245, 242, 43, 46, 81, 16, 130, 54, 200, 66, 86, 113, 152, 217, 67, 73, 29 },

            { 151, 247, 59, 104, 79, 107, 75, 50, 110, 126, 135, 212, 145, 109, 157, 161, 174, 243, 117, 15, 181, 211,
            92, 221, 81, 193, 162, 33, 30, 49, 154, 232, 192, 31, 167, 127, 2, 115, 17, 11, 189, 88, 22, 29, 235, 249,
            41, 148, 210, 105, 69, 252, 195, 120, 72, 198, 178, 228, 220, 89, 237, 103, 121, 185, 67, 150, 99, 146, 231,
            141, 234, 134, 216, 245, 176, 172, 251, 118, 138, 207, 39, 199, 238, 23, 140, 166, 55, 95, 160, 136, 42,
            125, 230, 45, 108, 57, 183, 83, 159, 62, 28, 60, 116, 177, 102, 171, 218, 94, 229, 37, 149, 213, 36, 222,
            152, 47, 63, 38, 128, 61, 139, 244, 246, 129, 53, 209, 233, 114, 73, 87, 165, 56, 137, 101, 80, 254, 184,
            16, 7, 76, 85, 142, 78, 54, 173, 200, 215, 196, 206, 217, 170, 236, 77, 12, 74, 180, 64, 0, 205, 153, 155,
            158, 132, 98, 253, 202, 24, 194, 48, 124, 208, 5, 241, 90, 10, 111, 203, 34, 190, 58, 164, 248, 112, 144,
            106, 168, 66, 133, 35, 1, 97, 250, 100, 20, 201, 27, 21, 122, 26, 197, 188, 182, 9, 43, 91, 82, 25, 86, 119,
            219, 3, 71, 18, 51, 214, 226, 227, 187, 93, 242, 169, 96, 123, 224, 52, 175, 8, 239, 225, 163, 179, 40, 32,
            70, 84, 113, 255, 186, 143, 68, 147, 156, 240, 13, 44, 19, 6, 130, 4, 191, 14, 223, 131, 46, 65, 204 },

            { 148, 205, 210, 159, 129, 112, 75, 164, 7, 58, 3, 84, 74, 180, 64, 80, 59, 31, 206, 27, 120, 25, 66, 176,
            218, 235, 245, 240, 30, 18, 89, 138, 127, 29, 168, 14, 54, 156, 177, 24, 137, 248, 203, 107, 133, 157, 99,
            225, 250, 37, 199, 155, 98, 65, 152, 63, 93, 109, 10, 44, 17, 196, 36, 135, 185, 56, 153, 172, 239, 71, 187,
            0, 197, 26, 41, 192, 73, 16, 236, 134, 178, 144, 82, 167, 143, 186, 46, 246, 4, 202, 254, 68, 48, 142, 97,
            6, 5, 145, 122, 90, 147, 222, 83, 20, 151, 79, 200, 228, 102, 118, 140, 223, 253, 214, 230, 124, 204, 141,
            105, 232, 190, 121, 158, 76, 160, 110, 191, 132, 116, 181, 100, 47, 92, 216, 154, 106, 131, 104, 227, 234,
            174, 87, 57, 171, 173, 211, 150, 19, 43, 34, 183, 163, 249, 8, 251, 126, 61, 130, 77, 49, 81, 123, 128, 162,
            114, 39, 111, 237, 188, 119, 208, 219, 161, 1, 233, 149, 103, 13, 2, 165, 62, 252, 220, 88, 42, 231, 22, 51,
            115, 189, 193, 238, 125, 85, 209, 213, 166, 212, 247, 72, 53, 217, 117, 184, 215, 50, 101, 207, 108, 9, 139,
            32, 146, 195, 255, 175, 11, 69, 194, 170, 95, 78, 169, 23, 38, 86, 40, 12, 45, 226, 35, 243, 113, 224, 91,
            244, 241, 33, 242, 201, 229, 28, 136, 67, 198, 221, 55, 182, 94, 15, 70, 60, 52, 21, 96, 179 },

            { 56, 48, 215, 201, 47, 32, 16, 10, 92, 221, 141, 100, 88, 180, 0, 105, 182, 206, 231, 239, 189, 191, 249,
            195, 161, 35, 12, 145, 168, 69, 1, 96, 135, 93, 216, 204, 147, 102, 152, 253, 77, 209, 132, 170, 65, 220,
            222, 43, 73, 66, 90, 208, 107, 15, 91, 117, 181, 153, 185, 49, 155, 156, 83, 55, 171, 197, 13, 241, 78, 116,
            123, 63, 131, 202, 211, 30, 243, 58, 232, 125, 176, 248, 129, 244, 98, 94, 33, 238, 76, 187, 118, 27, 137,
            17, 44, 157, 133, 108, 233, 128, 68, 20, 36, 240, 150, 79, 237, 50, 120, 103, 40, 106, 21, 139, 247, 6, 67,
            51, 225, 192, 121, 3, 242, 235, 229, 62, 109, 4, 54, 158, 199, 8, 53, 38, 101, 226, 151, 23, 207, 70, 138,
            42, 104, 87, 114, 210, 80, 31, 251, 60, 198, 57, 160, 142, 111, 213, 85, 97, 119, 136, 154, 110, 5, 149,
            245, 140, 183, 184, 254, 124, 169, 52, 165, 130, 188, 224, 236, 28, 173, 175, 113, 72, 112, 26, 64, 252,
            223, 2, 19, 126, 218, 82, 61, 179, 143, 74, 29, 95, 172, 59, 230, 177, 246, 24, 178, 194, 148, 234, 18, 193,
            205, 115, 162, 22, 196, 7, 9, 250, 39, 99, 214, 167, 203, 45, 212, 190, 86, 75, 166, 81, 71, 14, 134, 89,
            144, 228, 84, 37, 41, 163, 227, 219, 11, 25, 164, 127, 46, 217, 255, 200, 174, 34, 146, 159, 122, 186 },

            { 107, 178, 160, 24, 108, 60, 156, 15, 54, 94, 120, 169, 202, 175, 98, 130, 119, 65, 127, 183, 48, 135, 229,
            68, 129, 14, 70, 249, 106, 170, 149, 99, 192, 64, 96, 41, 182, 143, 139, 145, 198, 172, 126, 4, 212, 75, 25,
            79, 208, 67, 66, 209, 3, 214, 114, 23, 13, 234, 73, 136, 185, 121, 250, 144, 85, 18, 111, 235, 132, 236,
            205, 252, 220, 243, 16, 82, 147, 87, 224, 162, 168, 216, 40, 251, 177, 113, 133, 190, 118, 189, 232, 27,
            141, 181, 19, 254, 186, 230, 37, 35, 31, 227, 109, 17, 225, 104, 102, 171, 101, 56, 33, 77, 176, 71, 134,
            233, 9, 142, 53, 194, 0, 46, 153, 218, 226, 123, 165, 248, 92, 221, 43, 238, 206, 201, 93, 128, 58, 219, 91,
            95, 89, 124, 88, 22, 193, 55, 52, 69, 8, 39, 125, 84, 2, 240, 51, 21, 152, 50, 10, 213, 30, 72, 203, 223,
            246, 154, 86, 217, 215, 137, 231, 174, 241, 6, 83, 207, 222, 146, 197, 179, 184, 138, 115, 12, 38, 180, 28,
            253, 242, 247, 211, 57, 199, 61, 122, 173, 34, 42, 76, 80, 228, 237, 131, 81, 110, 47, 63, 78, 116, 150, 59,
            11, 161, 5, 62, 112, 163, 200, 164, 117, 151, 7, 74, 210, 36, 45, 32, 49, 204, 140, 97, 245, 155, 255, 26,
            90, 148, 187, 103, 105, 244, 167, 159, 188, 166, 239, 29, 158, 195, 44, 20, 1, 196, 191, 100, 157 } };

    /**
     * 128 strings. Position i of each string is the substitute for position i of the alphabet a–z,
     * A–Z, 0–9 in the static block. fuzzyString masks the checksum with length - 1, which reaches
     * every row only while the count stays a power of two. The decode table is a true inverse only
     * if each string holds each of the 62 alphabet characters exactly once.
     */
    private static final String[] ENCODE_FUZZY_STR_TABLE = { "pm5GawekdrQnDYNxCV4FfRHil7U6yzj1SgcLZsuEIToOt89MXvJ2hBbAK3qPW0",
            "ch7S3BsTe4gHnt2FpmIoXCNPzEAaq6r1yl0GDuJQLkw9vZdWYVOUMKx5fRijb8",
            "xkCwBR7ybKD0qOXeV36flsMS1i5gAWdTpPL9JUcvmjHnho2FIra4EtGY8ZuQzN",
            "aUPrnpuHIxWEvOA9MgV05ltoK3sQeD1JSZbCkq8LYc2w6XRFzhijf4dTBN7Gmy",
            "GgkA0KidWZnclheX3pso2xbLVEYTQrU6CyMfwIa5jBNmFq1z7HJP49R8vuOtSD",
            "G0LuOa4woVsxZRiyUlA6d1HED73mcTkr8gJzXBNbYfSetMPqvh59WQnKpjFIC2",
            "MdroPJCO2qxeKi1S6yvmwDA8Y5UWhFGLjlz0Qp4cfb7VugHtNTI39ZXnsaRBEk",
            "8ZGA3eTs452OhaQlgpwBWxN6FuVDIPkHRyEJSo7qrbK1dYvMmXz0fiUtnLc9Cj",
            "5YXJ1vIA8uK2etlsNBkqpoUwrTb7FfSGMEOC9VRxWhz4dHPQ3j0LamZDcni6gy",
            "Ts5F23R4jroXKMn8cCAi1tOeINBS9Hgaz6DQYhJqx7ldypUwZvLfEG0WkbVuPm",
            "WhPFV51GjMBdYaXH3ZEK8msbw6rkO02eRIz9iAUcuQLvDCq4Non7SgplftyTJx",
            "F0IrVi41t7cMCRdags5Kl6GzfOxEYNwqTHD293JmnykoBUeQjLSZ8pAbuPXWvh",
            "h8w9DPrMJvmky13UeIFBL2bTiQct5XfspYlqN0xWOjzEdKg7VnHCRA6ZS4uGoa",
            "YmO42gxX980UpoJfWsENTMDC6aPkdcjyZqtl7A3QHSnbR5LrGBwFKeviIhu1Vz",
            "w9iFK7WyZ1fXPkSx4In2Hug60erphmBVNCJYdoqT3z5AsGU8cRQtLDEOlavMbj",
            "GAjO78t9CXUobP3eVkcSQINLZnv65MHlp0iwBzJgFEK1hRYqfTayxdWDsu2r4m",
            "4truGol3vp5BJncWTzCI9LOPXQehKxN6m1SsyAbEMjVDYUdi7Z0R2aw8kgHFfq",
            "eJwI7fF81XQYCP4L0K6sZlOcAH2bhyUmqnoRSuir3TktxzM5WjdDaEN9gVGBpv",
            "ISkvefWdlKbTXsQ023cB8p94JoMVHNGPiEzwrntYUFZD67A5LqaxyhjRCum1Og",
            "F0WxqKIEgpf9T6ctaLsQoZhwGu3A5bY7CD8nJ42RdezjXMlm1UvirOyPSHVNkB",
            "t8rIshSxE3OkQWaCmy4PYBJg9npRfUVLz2iNwuTdAZ1XqeGlb6F7H50KMcjDov",
            "UnpiP530X4hF81vTRwDeuW9cby7ZYmkKfz6oCOadSHgArILBEMG2ljQJsNqVxt",
            "0Mt8ycP5eEUk4AOqoCfQBwxYIaF2jRzgWi9vlXSsNZburGJKmLVpd6nH73Dh1T",
            "Po9OwkVtZIADyvfhQ5aBYKugJiRdGWXb0N4sLEp7Fzqc2jl3HrTSex61C8mnMU",
            "BzDwFPNhAn27abxe1LTZJt9gEyGuCX6Iv4KH8Wj5sfOV0kqpYQlSrM3micUdRo",
            "iHuB6NaWMQp7qPrLelsYn31mZFXkESV5Cv8tRyohUfcJb9GwjdD2T0xOz4AIKg",
            "SoUHViy0Om4fAuMJ792kYEhZTFvBI8dQGDRWsl63Xg1Nnwqx5LePcKCpbzarjt",
            "ztS8ge1GYyRJAMNfn650doOlEB4PVi2XHbxucqsWh9QCDmjaZLvTkK73UwFrpI",
            "SJW7f34ohE5iBQX8a1TxjM06NPrpUkb9cO2vyYIZDLmzRdHFglsenVtCqAGwKu",
            "7yJvhOZ5xClfkHFKnu2AQXI0o38GtdeBsmURbjcTpYN1r4agVqDwWE9zLS6MPi",
            "7VRoJwM2jTCvrlakAFH9h0bL4KGe5ixXfqnmUg1dZ3SBEsIzDuOtP6yQc8WNpY",
            "lyeNSnfmxub3HFPQtWir8qgOh0vGa4CpkIcA1EJRo972LzU6sKTMdDZBVXj5Yw",
            "rSu6meXpdJZb8EqNThcslnVR2aiyz795GCgYIOMD4PtHBF3Ukw1jLxWo0QKfAv",
            "LGkqaYKAmVPWrRgJxE6u3ovZjBeysbz8XMH49nhwQSiID7U5pftOdCcTNF1l20",
            "kOUPR854mEpvJZdyuSBCN9XwjW7a0Gn6F1sitobQYe3KTHLrcxhDAq2MzgIlfV",
            "3Bu5UOWIhaJXL6gc8FYkmxEGnidyeHvj1pMCqD2RsNQfA0Zw4ztKSVor7P9Tbl",
            "0re7YG4Vk5lLXu321RiFH6SMWBZPOADph9ayNIsfvnd8gUTmCwcozjbKJExQtq",
            "ioOQfGYb2LslumZjcE7B9yaxVDUMpk8w4X5PFn60TezJt3rv1ShRdKHNAgIqWC",
            "1vqRugk0UTairwYtKb4GXBJHNOV7c5l6fxWCSFs3pLQMjd8yemEhzDo2AI9PZn",
            "br0E7CjVaqS2sRgLOX5Yo9AtHMIlcyQZxB8fTmwWGKvd41kup3hDnNJiFeUz6P",
            "9qwj3R60bGTxg1SuPhCLZNvfD7yeAVo4stW8iYIkO5rU2zMpBJFQndlKHacmEX",
            "gfXuHadPAlxY9owUM680EtyKJSpzLNer5DZ4ijVTC17WscIk3qGv2OmQRnFhbB",
            "uq10nHFGKoj2VMeJaphyXS3IO4rWxmQZ5Pbvlkz69BdD8LsCwgETcURY7NtifA",
            "zPpJOEnfuK8LgXati3R6o1C9NSTlYb27rIjQWkywVUB5hmZeD4dcxvMGH0sqAF",
            "f40qaHUep6bhKOIiVlytvn98rM3wuA27BGzk1Rj5JcsFCZSWodYxmEDNXLTPgQ",
            "W3E4gDVKQPSqzwCf8G9vjkcin1sOtyh5I60ZXMANrTuRU2oYB7lbdLxmaJepHF",
            "VCFl6rGne83z5ItgP2ckwOUaMK7WsQ94bdAiDHTmp0NfRhEvqYBuZLjy1xJSXo",
            "KjA6VslnEH2uzx3tICdqOWhPY1LBXJ7gZ0kei5bSmQoM8UvcD4GrTfRwFyNpa9",
            "f6SQ0JYBuy2DLmjFZVMRPi8k5U4E9IbOpq3z7wXhHvsel1NrgacTKAnoWGdxtC",
            "UD47bCBPO1JgKIi5tLvSzNXqy9Z8nFaoMWVHhupfer6Qx2mRYTswEcljAd0G3k",
            "XI0mRfAdWxwUYieJoNLzCT4vc8aGsKF6y7DjE3qtQn1pM5O2gPVBZhuSlHb9kr",
            "uIwMeVfsl2vScjNxyapRi0LYkTGqb7HCAU8K3rthzQn9BmgDdF6EW4Z5PJoXO1",
            "xFGe8hBfRjz273cgIdnV0yY9NwEDi5WXULmtZKSovskOCpAMabJ4lTQ1uH6qrP",
            "PkSrwNYEbq0eRHVBGnsJC3tUl4OQdL5hioz9xyjXuc1gFTADfpmW278a6vZKIM",
            "f7g3WHcs8Tvm2yjANLOVECneUMuwz9FtBKSqYGh6ilI51RX4pJdkDbaZQPxr0o",
            "Aaz9od10KPjlIyVYgwOb4NX6EG8nqxv3FeCpZ5Dt2Bs7RurSTJkHcMiUfhLWQm",
            "VqBOpvsUXDahPtrlJ4YnkMxeEN5CyLm7cw38fdibAzWZIgGRHT6KuQo192FSj0",
            "ABWTape1M8PF4uIri2JUXKtNw6fGQ0sdkEnS5Z7RxHcgomqbjzCVyOYD9Llh3v",
            "TxSowFJ4uL8ZQ5OqchlYNey720fBr9sHtX1EKaDWm3Pn6MRUpzdbiCkgGvIVAj",
            "YNxVmS2My3bJDrjRp06nuWF8cBt7eoTwXL1ZlqIfHa9U5CdzOQGAhigEKvPk4s",
            "6V4APYvNOwsrHB73hDnTxiGJdcEFbSKMkpQLRXCue0flq8WZto215gIzyjUa9m",
            "4qAu07HNVOUWPbmDYKvXRghlIpSeLc5J3ZorGy9t2iCwE8B6f1TkQaMFxsdjnz",
            "43KqIes6RPTdfZVGJhpNrO21otlaHMcmYFjBi7wWSgyEu9CkX50LxQUnzDv8Ab",
            "KFgVRxuIbCnlEtzOYy0JhPwN6ZGm2cd8MijWDU4AfvXT7HeSps59qka3QrLBo1",
            "lRx4cbN9Wf6F1pDzrSXywqT0kHnUC7Aga5QIVdOJMjhtKGusZoPL3e8YBimv2E",
            "LRvxoZniquDrA74KhVcTmb83CdYzW1UXljO0wakItsgJ9fPHGpSyeB5NFEM2Q6",
            "hkROJ3PqXvQlaN7fGHTr6z4cL25gmnDSstjBoFdib8EeZUMyVKIxw9CW1A0uYp",
            "P9fQFGeN4jg1izUCHLtnO6bJuEWDAmylwSxKTX3I8rY02BMcZdhopVvskqaR57",
            "4vcDgmnofNQJ8UrdMXpC7RYWOSbhsAwGaxL2t1z390lKu5eIVkZB6iTPHyEFjq",
            "7yZpB0mGLTEzN9AliVDYc14h3CKIF5etdsSRQxHXbWrguoO268JqUwvkMnfjPa",
            "a2Scu8GNYfrDelX6Rb7ntqo5QwCzkTjy0ipIVJgA1v3ZWdh9HFBUPLKx4EmOMs",
            "xkhVEzyXuetmL26FAIdb5J7ZrgDnfRM0W943oH81qwjlUQvYiPcsOKCTGaBSNp",
            "5w6sVgH3DeqotTxpGEIi4ZBLkKlF1uvMWj7aUAzmOQh8fCJrPSYbNXcdn0y9R2",
            "yu2QkzJ3TtPqr5KM4naFbW9Oo0liepE6ICUmZGRvXhBcDNAwg1LV7sHjYfS8dx",
            "hpNlG5VKWg2nkzwuiU6EL4famyXFAb9BIj0OCvr1TDdtZS8RqHJs37oYPcMxQe",
            "XpS1ZNQMB2YEjWqTRlzhHAGPItvx5y8FC4OeVs9moi6gwaULKfb3duDJrkc0n7",
            "xC7YMXQSeGROuVbvpqFJElI6NoZj49rPdgwBn51msaUWh2zfyDTciHt083KALk",
            "iIFjgrAxK7Ms90bUZQ6N4ySW1dhuPXeTmHkVotv28JLGqcf5BREYnzawp3lODC",
            "lKr07EoaeiuAjdC2h4Ucz9Z1OIXMyQg53TnxWFNBbYsVvRpw8t6fqHDGkPLmJS",
            "2rw48k35ZdItpm7ioRyKQsbBMgnSce6lDFANfGLWaHzJqVvOhTC1xPXYuU90jE",
            "NU3FBoZ1kli5xYtzGegVLyDQaqKCWMJj0ROhPSI7bsE6nd84AHTwcpXrufm29v",
            "GxcnND9bJ6ABetQIpY24jkf7OFRgWd3MmCoX1EKTHV58zqah0UuyrZiwPvlLsS",
            "JSiu5carBAIG3MnCD1Hzt2yvmWXsYoUbpKlT6g0eQqLFkwNE74Phfx9j8RdVZO",
            "j75yLpwvn20FIEANYagdKfQ4zeCTGUt96SWZRisOhB3robPMuml81xHcDVqXkJ",
            "yTlxcdnvbJmIo1D0fUi6keuqZw7OBrjQhpVGK3A4sMzNa82PtC9SgHREYWLX5F",
            "AhLG17r69WUYBmNoFVSwQ5l0x8fPEdMtqC3IivTObXgJKHzDjZapR2ns4cyeku",
            "GwhsnKlPoUuZ1W3fFIExrJd5RBQvc4iTOV7yM6gjpb9qNX8eAtmYDkzLaC2HS0",
            "Zc5EKuPv3NpzUmqyr1t7sCX8Qa4inD2kYShTOGeo0VgblAdMRwIFJ96BjxWHLf",
            "HfSACzl8BkqIr3Et76TvomGU5JsMpWXdNhYwPxayuDRZe9L2nK4j0bFiOg1VQc",
            "P1ISiT7MGs5HrJkcVnO2AK6ZmbCdyBpfj9vNo4EWwzRDeLaqgQ0tFXuxUl83Yh",
            "0MClyP2d5GARNpOJtvFSUIsH8kfhLc413Vm9oZEqY6bwQDBugTenziXx7rjaWK",
            "kVHqpSDLBXwgNyP14CQhA6Id7abl0EWvMejrTRtmOo2ZxYJcnF58if9K3zsUuG",
            "wextGMlWDJhZOSCpEU8vB3uV2k5FjfzTrAXqYbIQ0isLydo14KRanPgNmH796c",
            "WOtTvyz0ua94qSwUxiDdL7NBFbKXHcZ3QYGeohg2n1VrAPC8lpRskE5fImj6MJ",
            "63APR8IF2MckrWwn94gzp5EoZt7lJviX1yQeBsTfmaGbdhLK0qYDHxCOVNjUuS",
            "Y6q9vT1hazcJPdAtOXIs8lrBCeb4fUM7Riwj3WuF0NGQKmHyZxV2ogLSn5EkDp",
            "wnltEGoMxW0DP3eYIg4f2AXUsTub1y8VzJBFOajm7Nh6SL95vrHpckqKCdRZiQ",
            "Wza8XjGA1csxVRLP4m9ng0dpKwHqFBTrCblJyOkYS3t7DN5fZhIoQ26EUiMveu",
            "8ThxjtdP4UJsA9Hk20rFpNZaSwQBigV6qefCmLnEIXlzRWYuy517ocDG3MbKvO",
            "je3c2F0BApmgWKxfuoEJtGLl9Iv17PM5awUQC4rOnRdTiysSDkNZYVqHX6hzb8",
            "ls2pZBIQHOfe8y7EbCMVTPNnYFkxUcDm5w4JrALX9tGh0qzgK1ujdio3WSvaR6",
            "g1CtEZQow6hqOnNSxmP4dTbKvu9Bf7Gj2XeHIrWJ5Lc8ARiyY3lVDMzk0spUFa",
            "B5Amsl4fDvp3yUojVdeSwJnW8OHTN7ICRzQ2K0u1bxGZk96MtgchirPFEXaYqL",
            "o9BNj2EwasveWyuifzYHLXdTZIpn6F8PgU7SG3h4COkc0RxtK1QrVq5JAlDMmb",
            "6OfhDVSxK2nbJz87YUiqPkvNeZd4CrRyIQ0sTA35MuLm9GEBgjlHwt1pWXcaFo",
            "p37FCmaXbzgO9GD1R6kZlNVL5xuqKPTveYnUrSMdEy4hoA8c0HBIsJjiQ2Wfwt",
            "X4cB1f0o2CnNSPuMGdkvFpTzQlWLIArYw73Dy8sV9Jig6eEtZRmHKUqjOhxab5",
            "lAIm3qJvY0fpjKBMVFENTnhrsyXGZ5SoCeukR821zLt7DPWH4w9xgQdiOac6Ub",
            "lMNuY5q79Renxh6ZUWFyozDLkit2wdrHgAGIf1Tv3KXcaQEmCSO4bps0jV8JBP",
            "EkXVrGh0mweHCsMilvRDU9nxW8OqZQKdBa1zYp4c2JNIy6ogbLA5Ptjf7uSFT3",
            "aNCLpOi2rnGYt5AZDXkWVg38IUb0w6TFKecfJERzBjhxloS91uyHMdsqv74PmQ",
            "p4O70AT9KvVkwm5xdNsCSePUWYIfJLMioXn1bBz832DRcyhGltaHjEQ6ZrgqFu",
            "ycG7BU5xEnvHI1DeRaMQY06lNTXmdbCFpKWAsJz98g4oZO3jVPLwtSfqrhui2k",
            "rn16qzROEy3UVpNoucBxG2dIwHeS5lhQgiLCDjWXTb0AmFJtfYPaKZs78Mvk49",
            "B5rKwulVYt9PGEN0A73QOzZb2knxIoThLcvj1fmWDUaq48ySgH6JFMXpdCRise",
            "Yy7Hs8dNXCmToq3e29r6ZcFbfSxnMzD0ijlgUAPVwQE1KtLvBua4JO5RIWkpGh",
            "XeE5a2MgfUGiv1DdSh7tlcnRIB3mr9VH6uPysxqwQpo0kFAj4ZbJKz8NWTCLOY",
            "Mp2RDdyY86CrJev3lHjmBKGbUO45VZFqL7shiEAN9aIPTkoSztnxc0gQu1XfwW",
            "VuQicDgGmB5A0vfqIHXa9pPWC24nKOsJb1o3yEZzYlMSR6TNedLxwFj8Ut7hkr",
            "FBJh3NxTwCq0ZD6W1Q9nE8HApzImL52d7v4uUbXGKfliSroaRkctyVOjesPgYM",
            "VOXmZ0crRG5jsAQfaMSokHEqIyNCzY4xndDJKB69F17pTu3ievPw2bgWhLt8lU",
            "IXj04pRfr8m7AhoBZuycC1MJegTPkxVnQW9SwDOvNFt3ldzbiq5ULaHGKsEY26",
            "xrX8QZzIqhv0Cwo7Lpjb2c4aiWnGe13klRSMEB5AUHKYOPFNtVgsmT9yDfudJ6",
            "DEAVdctKlihL4ZqQ09zymgNWOfrkjbG3sFB6HxvS8M1XwunaoR5p2TPJYIeUC7",
            "m37cWZEa52G48rO6zSuqBlMtKdVwTQp1XyJCbIvgUseHi0jLDP9AkfhYnoFRNx",
            "mDhFWyw7ipolrYIfP13jOTGv6LMZR4seKCz9kJ2QVtucBn8Aqa0EgdxUHS5NbX",
            "aHUwstu8V290Wg3YkELpnCOTdxSPIAcrJGZFQvbD6lKf4q5MRiB7zyXomh1Nej",
            "v2dE618jYNObmBupxZaJRFlkAILUHosyW49nKhzw0qDtVeiSrXfcGCM3g57QPT" };

    private static final char[][] ENCODE_FUZZY_CHARS_TABLE = new char[ENCODE_FUZZY_STR_TABLE.length][256];
    /**
     * Built so that DECODE[t][ENCODE[t][c]] == c for every alphabet character c, as long as row t
     * has no repeated character; a repeat would overwrite an earlier reverse entry.
     */
    private static final char[][] DECODE_FUZZY_CHARS_TABLE = new char[ENCODE_FUZZY_STR_TABLE.length][256];

    static {// for fuzzy function
        // Runs once at class load, before any public method can read the tables.
        for (int t = 0; t < ENCODE_FUZZY_CHARS_TABLE.length; t++) {
            // 62 is the length of the alphabet literal and of each table string, so every alphabet
            // position gets both a forward and a reverse entry.
            for (int i = 0; i < 62; i++) {
                // Forward map. For row 0, 'a' (alphabet position 0) becomes 'p', the first
                // character of row 0's string, and 'b' becomes 'm'.
                ENCODE_FUZZY_CHARS_TABLE[t]["abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(i)] = ENCODE_FUZZY_STR_TABLE[t]
                        .charAt(i);
                // Reverse map for the same position. In row 0, 'p' maps back to 'a', which undoes
                // the forward entry written just above.
                DECODE_FUZZY_CHARS_TABLE[t][ENCODE_FUZZY_STR_TABLE[t]
                        .charAt(i)] = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(i);
            }
        }
    }

    /**
     * Shifting charts according to the checksum.<br>
     * Pros: It prevents collisions and prevents easy exposure of the original number of URLs.<br>
     * Cons: Two chars at the beginning are exposed.<br>
     * 
     * @param str original base62 string
     * @param checksum 1 byte of integer(0..255)
     * @param defuzzy flag for de/encoding
     * @return fuzzied string
     */
    private static String fuzzyString(String str, int checksum, boolean defuzzy) {
        // Output has exactly one character per input character, so fuzzing never changes length
        // and decodeShortUrl can rely on the part after the prefix being as long as the plain
        // base-62 digits.
        StringBuilder sbFuzzyStr = new StringBuilder();
        // adder stays 1 here, so the row advances by one per character.
        int adder = 1;
        // The first character's row comes from the whole checksum masked to 0..127. For example,
        // checksum 200 gives row 200 & 127 = 72.
        int tableNumber = checksum & (ENCODE_FUZZY_STR_TABLE.length - 1);
        int len = str.length();
        // Decoding walks the same row sequence as encoding because the rows depend only on the
        // checksum and the position, never on the characters. Choosing the inverse table is
        // therefore enough to undo the replacement, provided the same checksum is passed.
        char[][] CHARS_TABLE = defuzzy ? DECODE_FUZZY_CHARS_TABLE : ENCODE_FUZZY_CHARS_TABLE;
        for (int i = 0; i < len; i++) {
            sbFuzzyStr.append(CHARS_TABLE[tableNumber][str.charAt(i)]);
            // After the first character the row wraps with % 8, so later positions only use rows 0
            // to 7. From row 72 the next rows are 73 % 8 = 1, then 2, 3 and so on, which means
            // rows 8 to 127 can only affect the first fuzzed character.
            tableNumber = (tableNumber + adder) % 8;
        }
        return sbFuzzyStr.toString();
    }

    /**
     * 1byte checksum for a base62 string.
     *
     * @param domainChecksum checksum of domain
     * @param table index of the checksum table (byte)
     * @param base62Str base62 encoded by number. It can be a 64-bit length.
     * @return checksum byte
     */
    private static int checksumBase62(int domainChecksum, int table, String base62Str) {
        // Starts from the domain checksum's low byte, so the same digits usually give a different
        // result under a different domain. This is what lets decodeShortUrl turn away a path made
        // for another domain checksum.
        int checksum = domainChecksum & 0xff;
        // CHECKSUM_TABLE has eight rows, so rotation goes 7 → 0 → 1.
        int tableLength = CHECKSUM_TABLE.length;
        // An empty string leaves the checksum equal to the masked domain checksum.
        for (int c = 0; c < base62Str.length(); c++) {
            // The character code selects a column in the current row, and the & 0xff keeps the
            // running value to one byte. Example: starting at table 7, the first character reads
            // row 7 and the second reads row (7 + 1) % 8 = 0.
            checksum = (checksum ^ CHECKSUM_TABLE[table][base62Str.charAt(c)]) & 0xff;
            // Rotating the row by position makes this checksum depend on order, unlike
            // checksumDomain. The same digit at different positions reads different rows, so
            // swapping two digits generally changes the result.
            table = (table + 1) % tableLength;
        }
        return checksum;
    }

    /**
     * 1byte checksum for a domain.
     *
     * @param domain domain like "my.github.com"
     * @return checksum value for the domain
     */
    public static int checksumDomain(String domain) {
        // An empty domain yields 0.
        int checksum = 0;
        for (int c = 0; c < domain.length(); c++) {
            // Plain XOR over one table with no position term. The result ignores character order,
            // and a character that occurs an even number of times cancels out, so domains that are
            // rearrangements of the same characters get equal checksums. Each character's code
            // must be below the table's length.
            checksum = (checksum ^ CHECKSUM_DOMAIN[domain.charAt(c)]) & 0xff;
        }

        return checksum;
    }

    /**
     * Create Short URL.
     *
     * @param domainChecksum checksum value of a valid domain
     * @param seq sequence number of your URLs. Use RDB's autonumber or redis
     * @return short url except domain and protocol
     */
    public static String createShortUrl(int domainChecksum, long seq) {
        // (s)equence number to base62 string(S)
        String strSeqBase62 = Base62.encode(seq);

        // choose checksum table (1..7) for S by the sequence number
        int checksumTable = (int) (seq % 7) + 1;
        // get checksum value for S
        int checksum = checksumBase62(domainChecksum, checksumTable, strSeqBase62);

        // create fixed 2-bytes encoding data by checksumTable and checksum.
        // And modules like below were needed to make sure that each encoding string
        // is 2 digits long.
        int checksumFor2Bytes = (checksumTable << 8) | checksum;

        // return short URL + FUZZYS
        return Base62.encode(checksumFor2Bytes) + fuzzyString(strSeqBase62, checksum, false);
    }

    /**
     * Decode Short URL.
     *
     * @param domainChecksum checksum value of a valid domain
     * @param strShortUrl short url except domain and protocol
     * @return sequence number, or -1 if the checksum does not match
     */
    public static long decodeShortUrl(int domainChecksum, String strShortUrl) {
        // parse short url to checksum and checksum-digits
        String strChecksumBase62 = strShortUrl.substring(0, 2);
        // The first two characters are the packed table-and-checksum prefix, and the rest is the
        // fuzzed base-62 sequence number. substring(0, 2) throws StringIndexOutOfBoundsException
        // when the path is shorter than two characters.
        String strFuzzyBase62 = strShortUrl.substring(2);

        // decode 2-bytes checksum to int(1-byte checksum and 3bits to temporary
        // checksumTable number)
        int checksumBase62Value = (int) Base62.decode(strChecksumBase62);

        // Low byte of the prefix value, holding the checksum that chose the fuzz rows.
        // createShortUrl packs (table << 8) | checksum with table 1..7 for a non-negative seq, so
        // the value lies in 256..2047. That is above 61 and below 62 * 62 = 3844, which keeps it
        // at two base-62 digits and makes the fixed split valid. A table of 0 with a checksum
        // below 62 would have produced one digit.
        int checksum = checksumBase62Value & 0xff;
        // Three bits are enough for the tables createShortUrl chooses as seq % 7 + 1. For seq
        // 916132832 the remainder is 6, giving table 7 and a prefix value of 1792 + checksum.
        int checksumTable = (checksumBase62Value >> 8) & 0x07;

        // Uses the same checksum that chose the rows during encoding. If the prefix was altered, a
        // different checksum selects different rows, and the comparison below is what should catch
        // the result.
        String strOriginalBase62String = fuzzyString(strFuzzyBase62, checksum, true);
        // Decoded before the check but returned only if the check passes.
        long originalBase62Value = Base62.decode(strOriginalBase62String);
        // Recomputes the checksum over the recovered digits using the caller's domain checksum and
        // the stored table. A different domain, altered digits or an altered prefix usually
        // changes this byte. The comparison covers a single byte, so only a differing byte leads
        // to rejection.
        if (checksum != checksumBase62(domainChecksum, checksumTable, strOriginalBase62String)) {
            // -1 is the failure signal, so sequence numbers must be non-negative to stay
            // distinguishable from it.
            return -1;
        }

        return originalBase62Value;
    }

    /**
     * Round-trip demonstration: encodes and decodes ten consecutive sequence numbers for one
     * domain, printing each URL or an error line, then the elapsed time.
     */
    public static void main(String[] args) {
        long ts = System.currentTimeMillis();
        // 62^5 = 916132832, the smallest value with six digits in positional base 62, so in such
        // an encoding each demo path is 2 + 6 = 8 characters long. Math.pow returns a double, and
        // it is exact for this value.
        long start = (long) (Math.pow(62, 5));
        System.out.printf("start: %d\n", start);
        String domain = "shortlink.example";
        // Computed once and passed to both directions; decoding with a different value would
        // usually return -1.
        int odinueChecksum = checksumDomain(domain);
        // Starting remainder mod 7 is 6, so the ten values use tables 7, 1, 2, 3, 4, 5, 6, 7, 1, 2
        // and exercise every table createShortUrl can choose.
        for (long i = start; i < start + 10; i++) {
            String enc = createShortUrl(odinueChecksum, i);
            long dec = decodeShortUrl(odinueChecksum, enc);
            // Any mismatch, including the -1 failure value, goes to standard error; matches print
            // as full https URLs.
            if (i != dec)
                System.err.printf("[ERROR] %d -> %s -> %d\n", i, enc, dec);
            else
                System.out.printf("%d -> https://%s/%s\n", i, domain, enc);
        }
        System.out.println();
        // Wall-clock time in milliseconds, divided by 1000 below to print seconds.
        long te = System.currentTimeMillis();
        System.out.printf("elapsed: %f\n", ((double) (te - ts)) / (1000D));
    }
}
