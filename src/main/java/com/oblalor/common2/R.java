package com.oblalor.common2;

public final class R
{
}
