package com.samsung.location;

public final class EmptyConstantsC {
}
